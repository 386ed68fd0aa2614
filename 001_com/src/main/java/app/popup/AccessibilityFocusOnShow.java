/*
 * On every report from the menu animation, asks the first child of the view group found through
 * the owner's callbacks and the root view's listener to take accessibility focus. Which transition
 * is reported, and its direction and progress, play no part.
 */
package app.popup;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import anim.MenuAnimation;

import com.garberex.appcompat.poplist.COUIPopupMenuRootView;
import com.garberex.appcompat.poplist.COUIPopupMenuRootView$a;
import com.garberex.appcompat.poplist.a_2;
import com.garberex.appcompat.poplist.d;

/** Moves accessibility focus to the first child of the menu list when the animation reports. */
public final class AccessibilityFocusOnShow implements MenuAnimation.OnTransitionListener {
    public final d owner;

  public AccessibilityFocusOnShow(d owner) {
    this.owner = owner;
  }

    @Override
    public void onTransition(MenuAnimation transition, boolean isExiting, float animationProgress) {
    a_2.a_3 callbacks = owner.a;
    // The chain is walked with a null check at each step, so a missing callbacks, listener or
    // child makes the call a no-op; the casts fix the concrete type each step must have.
    if (callbacks != null) {
      COUIPopupMenuRootView.b listener = ((COUIPopupMenuRootView$a) callbacks)
                                                 .this$0.n;
      if (listener != null) {
        com.garberex.appcompat.poplist.c_2 l_2 = (com.garberex.appcompat.poplist.c_2) listener;
        View firstChild = l_2.a.o.getChildAt(0);
        if (firstChild != null) {
          firstChild.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
      }
    }
  }
}
