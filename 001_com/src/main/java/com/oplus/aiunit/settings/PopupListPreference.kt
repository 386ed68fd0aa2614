package com.oplus.aiunit.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import app.popup.MenuItemModel

/**
 * The titled choice list a menu preference opens (the AIGC detail page's use type): one row per
 * item, the row at [checkedItemPosition] checked. A tap hands the list, the row's position and its
 * item to [onItemChecked]; the list closes when that returns true.
 */
class PopupListPreference(
    val title: String,
    val items: List<MenuItemModel>,
    val checkedItemPosition: Int,
    val onItemChecked: (DialogInterface, Int, MenuItemModel) -> Boolean,
) {
    fun show(context: Context): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setSingleChoiceItems(items.map { it.title }.toTypedArray(), checkedItemPosition) { dialog, position ->
            if (onItemChecked(dialog, position, items[position])) {
                dialog.dismiss()
            }
        }
        .show()
}
