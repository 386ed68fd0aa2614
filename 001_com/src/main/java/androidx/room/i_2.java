/*
 * Runs one of five deferred tasks chosen by kind, each taking a single stored target. Kind 1
 * clears a set of launch and crash counters from shared preferences; the other kinds call a static
 * helper on the target's class.
 */
package androidx.room;

import android.content.Context;
import android.content.SharedPreferences;

import com.heytap.mspsdk.log.MspLog;
import com.oplus.aiunit.core.AIConnector;
import com.oplus.aiunit.update.ConfigManager;
import com.platform.usercenter.basic.core.mvvm.NetworkBoundResource;

public final class i_2 implements Runnable {
    public final int a;
    public final Object b;

    public i_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.a;
        Object target = this.b;
        switch (kind) {
            case 0:
                RoomTrackingLiveData.b((RoomTrackingLiveData) target);
                return;
            case 1:
                // Kind 1 expects a Context; the application context is used for the preferences
                // lookup.
                Context context = (Context) target;
                try {
                    // Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app.
                    SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("sp_common_file", 0).edit();
                    edit.remove("key_version_code");
                    edit.remove("key_version_name");
                    edit.remove("key_crash_count");
                    edit.remove("key_launch_count");
                    edit.remove("key_process_name");
                    // apply commits the edits to memory at once and writes them to disk in the
                    // background.
                    edit.apply();
                    return;
                } catch (Exception e) {
                    MspLog.e("AppCrashManager", e);
                    return;
                }
            case 2:
                AIConnector.doConnect((AIConnector) target);
                return;
            case 3:
                ConfigManager.runSubscribe((ConfigManager) target);
                return;
            default:
                NetworkBoundResource.runFetch((NetworkBoundResource) target);
                return;
        }
    }
}
