/*
 * Stand-in for the vendor widget library's popup menu (the rest of app.popup are its shrunk
 * internals): a ListPopupWindow on the anchor with one row per item title. setItems shows it once
 * the caller has set its listener and flags. It compiles with 001_com because it takes the
 * project's own MenuItemModel.
 */
package app.popup

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow

class PopupMenu(private val context: Context, anchor: View) {
    val popup = ListPopupWindow(context).apply { anchorView = anchor }

    var isCancelable: Boolean
        get() = popup.isModal
        set(value) {
            popup.isModal = value
        }

    var isOutsideTouchable: Boolean = false

    fun setItems(anchor: View, items: List<MenuItemModel>) {
        popup.anchorView = anchor
        popup.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, items.map { it.title }))
        anchor.post { popup.show() }
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        popup.setOnItemClickListener(listener)
    }
}
