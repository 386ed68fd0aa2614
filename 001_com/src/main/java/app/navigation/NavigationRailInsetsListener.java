/*
 * Adds system window insets to a navigation rail's padding. Top and bottom are each added only
 * when enabled, and the horizontal inset goes to the start side according to layout direction. The
 * summed padding is applied to the view, and the insets are returned unconsumed.
 */
package app.navigation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.navigationrail.NavigationRailView;

public final class NavigationRailInsetsListener implements ViewUtils.OnApplyWindowInsetsListener {

  public final NavigationRailView navigationRailView;

  /**
   * Instantiates a new navigation rail insets listener.
   *
   * @param view the view
   */
  public NavigationRailInsetsListener(NavigationRailView view) {
    navigationRailView = view;
  }

  @NonNull
  @Override
  public final WindowInsetsCompat onApplyWindowInsets(
      View view, @NonNull WindowInsetsCompat insets, @NonNull ViewUtils.RelativePadding initialPadding) {

    // A non-null navigationRailView.i decides this on its own, and when it is null the rail's
    // fitsSystemWindows flag is used instead. The same rule holds for j and the bottom.
    Boolean isTopInsetsEnabled = navigationRailView.i;
    if (isTopInsetsEnabled != null
        ? isTopInsetsEnabled
        : ViewCompat.getFitsSystemWindows(navigationRailView)) {
      int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
      initialPadding.top += top;
    }

    Boolean isBottomInsetsEnabled = navigationRailView.j;
    if (isBottomInsetsEnabled != null
        ? isBottomInsetsEnabled
        : ViewCompat.getFitsSystemWindows(navigationRailView)) {
      int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
      initialPadding.bottom += bottom;
    }

    boolean rtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    int left = insets.getSystemWindowInsetLeft();
    int right = insets.getSystemWindowInsetRight();
    // In LTR a left inset of 24 adds 24 to start padding, while in RTL the right inset is added
    // instead; end padding is left as it was.
    initialPadding.start += rtl ? right : left;

    initialPadding.applyToView(view);
    return insets;
  }
}
