/*
 * Adapts View.OnScrollChangeListener to SecondToolbarBehavior: every scroll change of the watched
 * view, whatever its offsets, makes the behavior update its divider.
 */
package app.toolbar.scroll

import android.view.View
import com.oplus.rensalia.base.ui.SecondToolbarBehavior

/**
 * 滚动变化时, 通知 behavior 重新计算 toolbar 分割线的显示状态
 */
class ToolbarScrollListener(private val behavior: SecondToolbarBehavior) :
    View.OnScrollChangeListener{
    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        behavior.updateDivider()
    }
}
