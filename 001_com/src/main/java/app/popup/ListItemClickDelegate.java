/*
 * Forwards an accessibility click on a list row to the enclosing list's item-click handling, so
 * activating the row through accessibility acts like tapping it.
 */
package app.popup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.garberex.appcompat.poplist.COUITouchListView;

/**
 * Accessibility delegate that turns a click action on a list item into an item click on the
 * parent {@link COUITouchListView}.
 */
public final class ListItemClickDelegate extends View.AccessibilityDelegate {
    public final int position;

    /**
     * position is the adapter position of the row this delegate is set on, not a child index.
     */
    public ListItemClickDelegate(int position) {
        this.position = position;
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        super.performAccessibilityAction(host, action, args);
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            ViewParent parent = host.getParent();
            if (parent instanceof COUITouchListView) {
                COUITouchListView list = (COUITouchListView) parent;
                int firstVisible = list.getFirstVisiblePosition();
                // Child views are indexed from the first visible row: for position 12 with first
                // visible 10, child 2 is passed, and the item id is looked up at position 12.
                list.performItemClick(list.getChildAt(position - firstVisible),
                        position,
                        list.getItemIdAtPosition(position));
            }
        }
        // True is returned for every action, even when the parent is not the list or the action
        // was not a click.
        return true;
    }
}
