/*
 * Holds one menu entry as plain public fields, with a nested builder whose reset and build calls
 * are meant to be alternated. build copies the builder's values into a new model and hands the
 * item view and child list over to it, leaving the builder without them.
 */
package app.popup;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/** Minimal model for a menu item entry. */
public final class MenuItemModel {
    public Drawable icon;
    public boolean enabled;
    public String title;
    public boolean checked;
    public int showAsAction;
    public int itemId;
    public int groupId;
    public int order;
    public int paddingLeft = 0;
    public int paddingTop = 0;
    public View itemView;
    public ArrayList<MenuItemModel> children;

    /**
     * Defaults for a bare model: no group, order 0, showAsAction 7 and no id; both paddings start
     * at 0.
     */
    public MenuItemModel() {
        this.groupId = -1;
        this.order = 0;
        this.showAsAction = 7;
        this.itemId = -1;
    }

    /**
     * False for a null child list as well as an empty one.
     */
    public final boolean hasChildren() {
        return this.children != null && !this.children.isEmpty();
    }

    public static final class Builder {
        public int actionWrapperHeight;
        public boolean checked;
        public int itemId;
        public Drawable icon;
        public int showAsAction;
        public String title;
        public ArrayList<MenuItemModel> children;
        public boolean enabled;
        public int groupId;
        public int order;
        public View itemView;

        /**
         * Each call returns a new model; scalar fields are copied by value, so the builder can be
         * refilled and reused.
         */
        public final MenuItemModel build() {
            MenuItemModel item = new MenuItemModel();
            item.icon = this.icon;
            item.enabled = this.checked;
            item.title = this.title;
            item.paddingTop = this.itemId;
            item.checked = this.enabled;
            item.groupId = this.showAsAction;
            item.itemId = this.groupId;
            item.showAsAction = this.order;
            // The item view moves only when the builder's showAsAction is 1, since that value
            // lands in item.groupId; otherwise it stays in the builder.
            int actionMode = item.groupId;
            if (actionMode == 1) {
                item.itemView = this.itemView;
                // Clearing the builder's reference after the move keeps one view from ending up in
                // two models built in a row.
                this.itemView = null;
            }
            item.paddingLeft = this.actionWrapperHeight;
            ArrayList<MenuItemModel> subItems = this.children;
            // Same handover for the child list: the model takes the list object itself and the
            // builder forgets it.
            if (subItems != null) {
                item.children = subItems;
                this.children = null;
            }
            return item;
        }

        /**
         * After reset, build yields enabled true, groupId -1, itemId -1, showAsAction 7 and zero
         * paddings, the first three matching the model constructor's defaults.
         */
        public final void reset() {
            this.icon = null;
            this.checked = true;
            this.title = null;
            this.itemId = 0;
            this.enabled = false;
            this.showAsAction = -1;
            this.groupId = -1;
            this.order = 7;
            this.itemView = null;
            this.actionWrapperHeight = 0;
            this.children = null;
        }
    }
}
