/*
 * Stand-in for the vendor widget library's theme overlay helper theme.ThemeOverlay, which no
 * registry serves: it lays the vendor's user-chosen colour overlays over a screen's theme. Android
 * has no such overlays, so a screen keeps the theme it declares.
 */
package theme;

import android.content.Context;

public final class ThemeOverlay {

    private static final ThemeOverlay INSTANCE = new ThemeOverlay();

    private ThemeOverlay() {
    }

    public static ThemeOverlay getInstance() {
        return INSTANCE;
    }

    public void applyThemeOverlays(Context context) {
    }
}
