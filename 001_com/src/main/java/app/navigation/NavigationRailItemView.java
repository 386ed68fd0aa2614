/*
 * Supplies the rail item's layout and icon-margin resources to the shared navigation bar item
 * view, and treats the size in an unspecified height spec as a minimum height.
 */
package app.navigation;

import android.content.Context;

import androidx.annotation.DimenRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.RestrictTo;

import com.google.android.material.R;
import com.google.android.material.navigation.NavigationBarItemView;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class NavigationRailItemView extends NavigationBarItemView {

  public NavigationRailItemView(Context context) {
    super(context);
  }

  @Override
  @LayoutRes
  public final int getItemLayoutResId() {
    return R.layout.mtrl_navigation_rail_item;
  }

  @Override
  @DimenRes
  public final int getItemDefaultMarginResId() {
    return R.dimen.mtrl_navigation_rail_icon_margin;
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // With an unspecified height, make the item at least as tall as the given size.
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      // Under UNSPECIFIED the size is only a hint, and here it serves as a floor.
      int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

      // For example, a measured height of 56 and a spec size of 72 give 72, which
      // resolveSizeAndState keeps unchanged in UNSPECIFIED mode.
      int measuredHeight = Math.max(getMeasuredHeight(), parentHeight);
      setMeasuredDimension(
          getMeasuredWidthAndState(),
          resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
    }
  }
}
