/*
 * Stand-in for the statistics SDK's app code source r5.AppCodeProvider, which no registry serves:
 * an app's code is the value of its manifest meta-data "AppCode" ("" when it has none), and the
 * code in use for each Application is kept.
 */
package r5;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCodeProvider {

    public static final Map<Application, String> appCodes = new ConcurrentHashMap<>();

    private AppCodeProvider() {
    }

    public static String getAppCode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object code = info.metaData == null ? null : info.metaData.get("AppCode");
            return code == null ? "" : String.valueOf(code);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
