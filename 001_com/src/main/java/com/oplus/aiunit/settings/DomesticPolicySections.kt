/*
 * Builds the ordered list of sections for the domestic privacy policy page from string resources.
 * buildSections creates a fresh list on each call in a fixed order: update dates, welcome, privacy
 * statement, collection, storage, main body, minors, contact and footer. Each section wraps one or
 * more SectionBody entries made by createBody, and each entry carries either text or a
 * SectionJumpBody link. Three places pick strings by comparing DeviceUtil.productBrand with a
 * fixed brand literal. Two bodies go through Html.fromHtml so that format placeholders can be
 * filled with bold markup.
 */
package com.oplus.aiunit.settings

import android.content.Context
import android.net.Uri
import android.text.Html
import com.oplus.rensalia.base.utils.DeviceUtil
import com.oplus.rensalia.settings.common.PolicySection
import com.oplus.rensalia.settings.common.SectionBody
import com.oplus.rensalia.settings.common.SectionJumpBody
import com.oplus.rensalia.ui.R

class DomesticPolicySections(private val context: Context) {

    /**
     * By default this builds a content body with no text and no jump, and only the footer sets
     * isFooter. The second SectionBody argument is false for every body built here.
     */
    private fun createBody(
        isContent: Boolean = true,
        text: CharSequence? = null,
        jump: SectionJumpBody? = null,
        isFooter: Boolean = false
    ): SectionBody = SectionBody(isContent, false, text, jump, isFooter)

    /**
     * 构建国内隐私政策内容的数据结构
     * @return 结构化的内容列表
     */
    fun buildSections(): ArrayList<PolicySection> {
        // A new list is built on every call, so a caller can modify the result without affecting
        // later builds.
        val sections = ArrayList<PolicySection>()

        // 更新信息部分
        sections.add(PolicySection(arrayListOf(
            createBody(text = String.format(
                context.getString(R.string.privacy_update_time_title),
                context.getString(R.string.privacy_domestic_update_time)
            )),
            createBody(text = String.format(
                context.getString(R.string.privacy_effective_time_title),
                context.getString(R.string.privacy_domestic_effective_time)
            ))
        )))

        // 欢迎部分
        sections.add(PolicySection(arrayListOf(createBody(text = Html.fromHtml(
            String.format(
            context.getString(R.string.policy_domestic_section_welcome),
            "<b>${context.getString(R.string.the_application)}</b>",
            if (DeviceUtil.productBrand == "REALME") {
                // This branch is taken only when productBrand equals the literal exactly, and
                // every other value gets the else address. The welcome template receives the app
                // name wrapped in <b> tags plus that address. FROM_HTML_MODE_COMPACT then turns
                // the tags into a bold span.
                context.getString(R.string.realme_domestic_address)
            } else {
                context.getString(R.string.oppo_domestic_address)
            }
        ), Html.FROM_HTML_MODE_COMPACT)))))

        // 隐私声明部分
        sections.add(PolicySection(arrayListOf(
            createBody(text = context.getString(R.string.policy_domestic_section_privacy_head1)),
            createBody(text = context.getString(R.string.policy_domestic_section_privacy_head2))
        )))

        // In this section and the later ones that start with isContent = false, only the first
        // body is marked that way; the bodies after it stay content bodies.
        sections.add(PolicySection(arrayListOf(
            createBody(isContent = false, text = context.getString(R.string.policy_domestic_section_collect_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph1))
        )))

        // Each of these paragraphs gets its own single-body PolicySection instead of being
        // appended to the section before it.
        sections.add(PolicySection(arrayListOf(createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph2)))))
        sections.add(PolicySection(arrayListOf(createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph3)))))
        // One section holding four content bodies in this order.
        sections.add(PolicySection(arrayListOf(
            createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph4)),
            createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph5_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph5_list_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_collect_paragraph5_list_item))
        )))

        // 存储部分
        sections.add(PolicySection(arrayListOf(
            createBody(isContent = false, text = context.getString(R.string.policy_domestic_section_save_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_save_address_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_save_address_paragraph))
        )))

        // Unlike the storage section above, this one has only content bodies and no non-content
        // first entry.
        sections.add(PolicySection(arrayListOf(
            createBody(text = context.getString(R.string.policy_domestic_section_save_time_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_save_time_paragraph)),
            createBody(text = context.getString(R.string.policy_domestic_section_save_time_paragraph2)),
        )))

        // 主体部分
        sections.add(PolicySection(arrayListOf(
            createBody(isContent = false, text = context.getString(R.string.policy_domestic_section_mainpart_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_mainpart_paragraph1))
        )))

        sections.add(PolicySection(arrayListOf(createBody(text = context.getString(R.string.policy_domestic_section_mainpart_paragraph3)))))

        sections.add(PolicySection(arrayListOf(
            createBody(isContent = false, text = context.getString(R.string.policy_domestic_section_minors_title)),
            createBody(text = context.getString(R.string.policy_domestic_section_minors_paragraph))
        )))

        // String.format inserts the bold-wrapped phrase before Html.fromHtml parses the whole
        // string, so the body text is a Spanned with that phrase in bold.
        sections.add(PolicySection(arrayListOf(createBody(
            text = Html.fromHtml(String.format(
                context.getString(R.string.policy_domestic_section_minors_paragraph2),
                "<b>${context.getString(R.string.policy_domestic_section_minors_paragraph2_strong)}</b>"), Html.FROM_HTML_MODE_COMPACT), ))))
        // 联系信息部分
        sections.add(PolicySection(arrayListOf(
            createBody(isContent = false, text = context.getString(R.string.policy_domestic_section_contact_title)),
            createBody(
                jump = SectionJumpBody(
                    context.getString(R.string.privacy_policy_title_doc),
                    context.getString(R.string.policy_domestic_section_contact_paragraph1, context.getString(R.string.privacy_policy_title_doc)),
                    Uri.parse("third://#Intent;action=com.coloros.bootreg.activity.statementpage;package=com.coloros.bootreg;i.statement_intent_flag=2;end")
                ) )
        )))

        // The contact section just above has a jump body that uses the same document title twice:
        // as its label and as the format argument of paragraph1. Its target Uri is a fixed
        // intent-style string.
        sections.add(PolicySection(arrayListOf(createBody(text = context.getString(R.string.policy_domestic_section_contact_paragraph2)))))

        // The link is chosen by brand. One link string serves as the label, as the format argument
        // of the paragraph text, and, once parsed, as the Uri, so a single resource controls both
        // the visible text and the target.
        sections.add(PolicySection(arrayListOf(createBody(
            jump = if (DeviceUtil.productBrand == "REALME") {
                SectionJumpBody(context.getString(R.string.policy_domestic_section_contact_realme_link),
                    context.getString(R.string.policy_domestic_section_contact_paragraph3_realme, context.getString(R.string.policy_domestic_section_contact_realme_link)),
                    Uri.parse(context.getString(R.string.policy_domestic_section_contact_realme_link)))
            } else {
                SectionJumpBody(context.getString(R.string.policy_domestic_section_contact_oppo_link),
                    context.getString(R.string.policy_domestic_section_contact_paragraph3_oppo, context.getString(R.string.policy_domestic_section_contact_oppo_link)),
                Uri.parse(context.getString(R.string.policy_domestic_section_contact_oppo_link)))
            }))))

        // The footer is the only body built with isFooter = true.
        sections.add(PolicySection(arrayListOf(
            createBody(text = if (DeviceUtil.productBrand == "REALME") {
                // Joins annotation, address and post code with newlines. For example "A", "B" and
                // "C" become three lines: A, B, C.
                String.format("%s\n%s\n%s",
                    context.getString(R.string.realme_footer_annotation),
                    context.getString(R.string.realme_address),
                    context.getString(R.string.realme_post_code)
                )
            } else {
                String.format("%s\n%s\n%s",
                    context.getString(R.string.oppo_footer_annotation),
                    context.getString(R.string.oppo_address),
                    context.getString(R.string.oppo_post_code)
                )
            }, isFooter = true)
        )))

        return sections
    }

    companion object
}
