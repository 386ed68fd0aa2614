/*
 * Forwards each RecyclerView scroll to the behavior so that its divider follows the list.
 */
package com.oplus.rensalia.settings

import androidx.recyclerview.widget.RecyclerView

class SecondToolbarScrollListener(private val behavior: SecondToolbarBehavior) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        behavior.onListScroll()
    }
}
