/*
 * Process-wide lazy singleton that holds the private "ac_net_request" SharedPreferences and one
 * shared Editor, built on the first getInstance call.
 */
package crypto3;

import android.content.Context;
import android.content.SharedPreferences;

public final class NetRequestPrefs {
    public volatile static NetRequestPrefs instance = null;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;


    /**
     * The context is read only on first creation; later calls ignore it.
     */
    public static NetRequestPrefs getInstance(Context context) {
        NetRequestPrefs mCommonInfoManager = instance;
        if (mCommonInfoManager == null) {
            synchronized (NetRequestPrefs.class) {
                // Re-checked under the lock so racing callers create a single instance.
                mCommonInfoManager = instance;
                if (mCommonInfoManager == null) {
                    mCommonInfoManager = new NetRequestPrefs();
                    mCommonInfoManager.prefs = context.getSharedPreferences("ac_net_request", Context.MODE_PRIVATE);
                    mCommonInfoManager.editor = mCommonInfoManager.prefs.edit();
                    // Assigned last, after prefs and editor are set.
                    instance = mCommonInfoManager;
                }
            }
        }
        return mCommonInfoManager;
    }

}
