/*
 * Calls updateDivider on the toolbar behavior for every scroll change of the watched view, and
 * ignores the scroll offsets it is given.
 */
package app.toolbar;

import android.view.View;

import com.oplus.rensalia.base.ui.SecondToolbarBehavior;

public final class SecondToolbarScrollListener implements View.OnScrollChangeListener {

  public final SecondToolbarBehavior toolbarBehavior;

  public SecondToolbarScrollListener(SecondToolbarBehavior behavior) {
    toolbarBehavior = behavior;
  }

  @Override
  public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    toolbarBehavior.updateDivider();
  }
}
