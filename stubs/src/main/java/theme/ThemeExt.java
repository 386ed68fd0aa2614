/*
 * Stand-in for the vendor widget library's theme setup theme.ThemeExt, which no registry serves:
 * it loads the vendor's theme settings once per process. Android has none to load.
 */
package theme;

import android.content.Context;

public final class ThemeExt {

    private ThemeExt() {
    }

    public static void init(Context context) {
    }
}
