/*
 * Stand-in for the vendor widget library's accessibility helper util.AccessibilityUtils, which no
 * registry serves: whether Android's accessibility services are on.
 */
package util;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled();
    }
}
