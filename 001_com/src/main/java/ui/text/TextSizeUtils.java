/*
 * Adjusts text rendering for font scaling. applyScaledTextSize takes a TextView's pixel size,
 * recovers the unscaled size and reapplies a capped scale through scaleTextSize. applyBoldFont
 * picks fake bold or a medium typeface depending on the version. countLines measures how many
 * lines the view's text needs at a given width.
 */
package ui.text;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import androidx.annotation.NonNull;

import uilog.UiLog;
import version.VersionUtils;

public final class TextSizeUtils {
    public static final float[] FONT_SCALE_STEPS = {0.9f, 1.0f, 1.15f, 1.35f, 1.6f};

    public static void applyBoldFont(TextPaint textPaint) {
        if (textPaint != null) {
            // Below version 12 the paint is emboldened synthetically. Otherwise it switches to the
            // sans-serif-medium family with style 0, which is Typeface.NORMAL.
            if (VersionUtils.getVersion() < 12) {
                textPaint.setFakeBoldText(true);
            } else {
                textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
            }
        }
    }

    public static void applyScaledTextSize(@NonNull TextView textView, int i) {
        float textSize = textView.getTextSize();
        Configuration configuration = textView.getResources().getConfiguration();
        textView.getResources().getDisplayMetrics();
        float f = configuration.fontScale;
        int densityDpi = configuration.densityDpi;
        // These densities and very small screens ignore the system font scale.
        if (densityDpi == 300 || densityDpi == 296 || configuration.smallestScreenWidthDp <= 210) {
            f = 1.0f;
        }
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getTextSize because that returns
        // pixels.
        textView.setTextSize(0, scaleTextSize(textSize, f, i));
    }

    /**
     * i is a level that caps the scale. Below 2 the size is returned unchanged, and values above 5
     * act as 5. The size is first divided by scale and rounded to recover the base size, then
     * multiplied by the capped factor. Example with f = 32, scale = 1.6 and i = 4: 32 / 1.6 = 20,
     * fArr[3] = 1.35 < 1.6, so the result is 20 * 1.35 = 27.
     */
    public static float scaleTextSize(float f, float scale, int i) {
        if (i >= 2) {
            if (i > 5) {
                i = 5;
            }
            float fRound = Math.round(f / scale);
            if (i != 2) {
                if (i != 3) {
                    float[] fArr = FONT_SCALE_STEPS;
                    int index = i - 1;
                    return scale > fArr[index] ? fRound * fArr[index] : fRound * scale;
                }
                // Level 3: a scale under 1.15 gives the base size, 1.15 up to under 1.6 gives a
                // factor of 1.15, and 1.6 or more gives 1.35.
                return scale < 1.15f ? fRound * 1.0f : scale < 1.6f ? fRound * 1.15f : fRound * 1.35f;
            }
            // Level 2 allows at most 1.15. Any scale under 1.15, including 0.9, yields the base
            // size.
            return scale < 1.15f ? fRound * 1.0f : fRound * 1.15f;
        }
        return f;
    }

    public static int countLines(TextView textView, int i, int padding) {
        // i is the total width in pixels, and padding is subtracted from it. A negative padding,
        // or a width not greater than padding, logs an error and returns 0.
        if (padding < 0 || i <= padding) {
            UiLog.error("COUIChangeTextUtil", "Illegal width or padding!");
            return 0;
        }
        if (textView == null) {
            return 0;
        }
        // The layout copies the view's paint, line spacing, font padding and break strategy, and
        // uses the remaining width to count the wrapped lines.
        return StaticLayout.Builder.obtain(textView.getText(), 0, textView.getText().length(), textView.getPaint(), i - padding).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier()).setIncludePad(textView.getIncludeFontPadding()).setBreakStrategy(textView.getBreakStrategy()).build().getLineCount();
    }
}
