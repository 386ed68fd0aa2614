/*
 * Stand-in for the vendor widget library's colour helper color.ColorHelper, which no registry
 * serves: it reads a colour attribute from the context's theme, 0 when the theme lacks it.
 */
package color;

import android.content.Context;
import android.content.res.TypedArray;

public final class ColorHelper {

    private ColorHelper() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        return getAttrColor(context, attr);
    }
}
