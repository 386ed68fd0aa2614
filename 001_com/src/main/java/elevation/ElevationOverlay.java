/*
 * Tints colors to show elevation, using theme values read once in the constructor: whether the
 * overlay is on, the overlay and accent colors, the surface color and the display density.
 * applyOverlayIfSurface returns a color unchanged unless the overlay is enabled and the color,
 * taken as opaque, equals the theme surface. Otherwise applyElevationOverlay blends it toward the
 * overlay color and keeps the input's alpha.
 */
package elevation;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.R$attr;

import color.ThemeColors;
import resources.AttributeResolver;

public final class ElevationOverlay {
    public final float density;
    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    /**
     * Rounds to 5, so the accent is laid over at alpha 5 of 255.
     */
    public static final int accentAlpha = (int) Math.round(5.1000000000000005);

    public ElevationOverlay(@NonNull Context context) {
        TypedValue enabledValue = AttributeResolver.resolve(context, R$attr.elevationOverlayEnabled);
        // Counts as enabled only for a boolean-typed attribute with nonzero data; a missing
        // attribute or any other type means disabled.
        boolean enabled = enabledValue != null && enabledValue.type == TypedValue.TYPE_INT_BOOLEAN && enabledValue.data != 0;
        int overlayColor = ThemeColors.getColor(context, R$attr.elevationOverlayColor, 0);
        int accentColor = ThemeColors.getColor(context, R$attr.elevationOverlayAccentColor, 0);
        int surfaceColor = ThemeColors.getColor(context, R$attr.colorSurface, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }

    /**
     * Example with density 2 and elevation 16: 16 / 2 = 8, ln(9) ≈ 2.197, times 4.5 plus 2 gives
     * about 11.9, so roughly 12% of the overlay color is mixed in; zero or negative elevation
     * gives a fraction of 0 and skips the accent.
     */
    @ColorInt
    public int applyElevationOverlay(@ColorInt int color, float elevation) {
        // Overlay fraction grows with the logarithm of the elevation in dp, capped at 1.
        float min = (elevation <= 0.0f || this.density <= 0.0f) ? 0.0f
                : Math.min((((float) Math.log1p(elevation / this.density)) * 4.5f + 2.0f) / 100.0f, 1.0f);
        int alpha = Color.alpha(color);
        // Blends an opaque copy so the input alpha doesn't affect the mix; the original alpha is
        // put back on return.
        int compositeColors = ThemeColors.blend(ColorUtils.setAlphaComponent(color, 255), min, this.overlayColor);
        if (min > 0.0f && this.accentColor != 0) {
            compositeColors = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(this.accentColor, accentAlpha), compositeColors);
        }
        return ColorUtils.setAlphaComponent(compositeColors, alpha);
    }

    @ColorInt
    public int applyOverlayIfSurface(@ColorInt int color, float elevation) {
        if (!this.enabled || ColorUtils.setAlphaComponent(color, 255) != this.surfaceColor) {
            return color;
        }
        return applyElevationOverlay(color, elevation);
    }
}
