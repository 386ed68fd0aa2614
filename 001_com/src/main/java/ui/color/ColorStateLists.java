package ui.color;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.ColorUtils;

/**
 * Helper methods for building {@link ColorStateList}s.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ColorStateLists {


    public static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};

    public static final int[] STATE_SELECTED_PRESSED =
            new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};

    public static final int[] STATE_SELECTED = new int[]{android.R.attr.state_selected};

    /**
     * Creates a highlight {@link ColorStateList} from the given list. The color of the
     * selected + pressed state is used for the selected state and the color of the pressed
     * state for all other states, each with its alpha doubled (at most 255).
     *
     * @param colorStateList the source color list, may be null
     */
    @NonNull
    public static ColorStateList createHighlightColorList(@Nullable ColorStateList colorStateList) {

        int[] selectedPressed = STATE_SELECTED_PRESSED;
        int defaultSelectedColor = 0;
        if (colorStateList != null) {
            defaultSelectedColor = colorStateList.getColorForState(selectedPressed, colorStateList.getDefaultColor());
        }
        int selectedColorAlpha = Math.min(Color.alpha(defaultSelectedColor) * 2, 255);
        defaultSelectedColor = ColorUtils.setAlphaComponent(defaultSelectedColor, selectedColorAlpha);

        int[] selected = STATE_SELECTED;
        int[] pressed = STATE_PRESSED;

        int defaultColor = 0;
        if (colorStateList != null) {
            defaultColor = colorStateList.getColorForState(pressed, colorStateList.getDefaultColor());
        }
        int colorAlpha = Math.min(Color.alpha(defaultColor) * 2, 255);
        defaultColor = ColorUtils.setAlphaComponent(defaultColor, colorAlpha);

        return new ColorStateList(
                new int[][]{selected, StateSet.NOTHING},
                new int[]{defaultSelectedColor, defaultColor});
    }

    @NonNull
    public static ColorStateList nonNullOrTransparent(@Nullable ColorStateList colorStateList) {
        return colorStateList != null ? colorStateList : ColorStateList.valueOf(Color.TRANSPARENT);
    }

    /**
     * Returns true if the state array is interactive, i.e. it contains
     * {@code android.R.attr.state_enabled} and at least one of {@code
     * android.R.attr.state_focused}, {@code android.R.attr.state_pressed}, or {@code
     * android.R.attr.state_hovered}.
     *
     * @param stateSet state array to test
     * @return true if the state set is interactive
     */
    public static boolean isInteractiveState(@NonNull int[] stateSet) {
        boolean hasEnabledStateSet = false;
        boolean hasInteractiveStateSet = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                hasEnabledStateSet = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                hasInteractiveStateSet = true;
            }
        }
        return hasEnabledStateSet && hasInteractiveStateSet;
    }

}
