/*
 * Splits menu animation reports by direction and progress into three cases: exiting, a non-exiting
 * report at progress exactly 0, and all remaining reports. The owner's callbacks field starts each
 * lookup, and a null at any step skips that case's work.
 */
package app.popup;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import anim.MenuAnimation;

import com.garberex.appcompat.poplist.COUIPopupMenuRootView;
import com.garberex.appcompat.poplist.COUIPopupMenuRootView$a;
import com.garberex.appcompat.poplist.RoundFrameLayout;
import com.garberex.appcompat.poplist.a_2;
import com.garberex.appcompat.poplist.b;
import com.garberex.appcompat.poplist.e;

/** Reacts to the end states of the popup menu animation. */
public final class PopupMenuTransitionCallbackAlt implements MenuAnimation.OnTransitionListener {
    public final e owner;

  public PopupMenuTransitionCallbackAlt(e owner) {
    this.owner = owner;
  }

    @Override
    public void onTransition(MenuAnimation transition, boolean isExiting, float animationProgress) {
    a_2 owner = this.owner;
    // Direction wins over progress: an exiting report is handled here whatever its progress value.
    if (isExiting) {
      a_2.a_3 callbacks =
          owner.a;
      if (callbacks != null) {
        COUIPopupMenuRootView.b listener =
            ((COUIPopupMenuRootView$a) callbacks)
                .this$0.n;
        if (listener != null) {
          b.c(((com.garberex.appcompat.poplist.c_2) listener).a, false);
        }
      }
    } else if (animationProgress == 0.0f) {
      // Reached only for a non-exiting report whose progress equals 0.0f exactly; the callbacks' a
      // is invoked with nothing else done.
      a_2.a_3 callbacks =
          owner.a;
      if (callbacks != null) {
        ((COUIPopupMenuRootView$a) callbacks).a();
      }
    } else {
      a_2.a_3 callbacks =
          owner.a;
      if (callbacks != null) {
        COUIPopupMenuRootView rootView =
            ((COUIPopupMenuRootView$a) callbacks)
                .this$0;
        COUIPopupMenuRootView.b listener = rootView.n;
        if (listener != null) {
          com.garberex.appcompat.poplist.c_2 l_2 = (com.garberex.appcompat.poplist.c_2) listener;
          // Focus goes to child 0 of field p; when that group has no children the request is
          // skipped.
          View firstItem = l_2.a.p.getChildAt(0);
          if (firstItem != null) {
            firstItem.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
          }
        }
        // Only a RoundFrameLayout content view is touched: b is emptied, g set back to 1.0, and
        // invalidateOutline makes the view rebuild its outline from those values.
        ViewGroup contentView = rootView.f;
        if (contentView instanceof RoundFrameLayout) {
          RoundFrameLayout layout = (RoundFrameLayout) contentView;
          layout.b.setEmpty();
          layout.g = 1.0f;
          layout.invalidateOutline();
        }
      }
    }
  }
}
