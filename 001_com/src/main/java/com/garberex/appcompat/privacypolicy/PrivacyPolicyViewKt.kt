/*
 * Builds the privacy policy view tree. Integer view tags mark each child as body, small title or
 * table. dimensionOf turns dimension resources into pixel margins. Call addSection on the root
 * view, then add content inside its init lambda. Children added there pass through
 * Section.addView, which picks their spacing. The section's own top margin depends on the tag of
 * the root's last child at the moment addSection runs.
 */
package com.garberex.appcompat.privacypolicy

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes
import androidx.core.view.get
import com.garberex.appcompat.privacypolicy.COUIPrivacyPolicyView.Section
import com.support.privacypolicy.R

/**
 * These values are compared against View.tag by Section.addView and addSection.
 */
internal object PrivacyPolicyViewConst {
    /** 标识正文部分 */
    const val TAG_BODY = 1

    /** 标识小标题 */
    const val TAG_SMALL_TITLE = 2

    /** 标识表格 */
    const val TAG_TABLE = 3

}

/**
 * 获取 LayoutTag，[View.getTag] 写入的是 Int 项
 *
 * @return 未设置 Int 类型的 [View.getTag] 时返回 -1
 */
internal fun View.getLayoutTag(): Int {
    // Returns -1 when the tag is null or not an Int, so such views match none of the
    // PrivacyPolicyViewConst values.
    return tag as? Int ?: -1
}

/**
 * 生成 [LinearLayout.LayoutParams]，宽度 match_parent、高度 wrap_content，并设置其 topMargin 高度
 *
 * @param margin 顶部间距的尺寸资源，为 null 时顶部间距为 0
 * @return [LinearLayout.LayoutParams]
 */
@Suppress("SameParameterValue")
internal fun View.sectionLayoutParams(@DimenRes margin: Int?) =
    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = margin?.let { dimensionOf(it) } ?: 0 }

/** 向 [COUIPrivacyPolicyView] 添加一个 [Section] */
fun COUIPrivacyPolicyView.addSection(init: Section.() -> Unit) {
    // The section's layout params are computed before it is attached, so childCount still counts
    // only the earlier siblings.
    addView(
        Section(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // This value is overwritten below; the final top margin comes from the lastTag
                // check.
                topMargin =
                    this@addSection.dimensionOf(R.dimen.coui_component_privacy_policy_section_margin_top)
                marginStart =
                    this@addSection.dimensionOf(R.dimen.coui_component_privacy_policy_content_margin_side)
                marginEnd =
                    this@addSection.dimensionOf(R.dimen.coui_component_privacy_policy_content_margin_side)
                // -1 when the root is empty, which selects the regular section margin.
                val lastTag =
                    if (this@addSection.childCount != 0) {
                        this@addSection[this@addSection.childCount - 1].getLayoutTag()
                    } else {
                        -1
                    }
                // If the previous root child is tagged TAG_BODY (1), the smaller
                // section_margin_top_0 is used; any other tag, including -1, uses
                // section_margin_top.
                topMargin =
                    if (lastTag == PrivacyPolicyViewConst.TAG_BODY) {
                        this@addSection.dimensionOf(R.dimen.coui_component_privacy_policy_section_margin_top_0)
                    } else {
                        this@addSection.dimensionOf(R.dimen.coui_component_privacy_policy_section_margin_top)
                    }
            }
        }.apply(init)
    )
}

/**
 * 添加正文，包含一个段落
 *
 * @param init body 数据更新，用于理解其结构请见 [R.layout.coui_component_privacy_policy_article_body]
 */
inline fun Section.addArticleBody(crossinline init: TextView.() -> CharSequence) {
    // Section.addView then replaces the inflated view's layout params according to its tag.
    addView(
        inflateTextView(R.layout.coui_component_privacy_policy_article_body).apply {
            // init runs with the inflated TextView as receiver, so it can use that view's context
            // and resources while building the text.
            text = init()
        }
    )
}

@PublishedApi
internal fun View.inflateTextView(@LayoutRes layoutRes: Int) =
    View.inflate(context, layoutRes, null) as TextView

/**
 * getDimensionPixelSize converts the dimension to a whole number of pixels.
 */
@PublishedApi
internal fun View.dimensionOf(@DimenRes id: Int) =
    context.resources.getDimensionPixelSize(id)
