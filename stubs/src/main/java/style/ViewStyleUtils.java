/*
 * Stand-in for the vendor widget library's text style helper style.ViewStyleUtils, which no
 * registry serves: it gives a text button the vendor's medium-weight font; here it is set bold.
 */
package style;

import android.graphics.Typeface;
import android.widget.TextView;

public final class ViewStyleUtils {

    private ViewStyleUtils() {
    }

    public static void applyStyle(TextView textView) {
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));
    }
}
