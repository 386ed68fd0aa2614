/*
 * Shows a privacy settings screen. onCreate fills a COUIPrivacyPolicyView with a hand-built
 * heading, a section with one download span, and the sections returned by DomesticPolicySections.
 * It then attaches a scroll listener to the ScrollView and posts a runnable on the divider line;
 * both are given this activity, which exposes the divider and offset state as public members.
 * onActivityResult reads pendingName, so pendingName must be set before a REQUEST_CODE_EMAIL
 * result arrives. It then writes that file to the returned Uri in a coroutine and shows a
 * snackbar, while REQUEST_CODE_POST results go to FileHelper.handleResultUri.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIBaseSettingsActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garberex.appcompat.privacypolicy.COUIPrivacyPolicyView
import com.garberex.appcompat.privacypolicy.addArticleBody
import com.garberex.appcompat.privacypolicy.addSection
import com.garberex.appcompat.privacypolicy.dimensionOf
import com.garberex.appcompat.privacypolicy.inflateTextView
import com.garberex.appcompat.snackbar.COUISnackBar
import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.aisubsystem.sdk.common.tasks.impl.TaskCallbackRunnable
import com.oplus.aiunit.settings.DomesticPolicySections
import com.oplus.aiunit.settings.PrivacyLinkSpan
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.ui.R
import fileutil.FileHelper
import kotlinx.coroutines.launch

open class PersonalPrivacyActivity : AIBaseSettingsActivity() {
    /**
     * Assigned in onCreate and later used as the snackbar anchor; reading it before onCreate runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: ViewGroup

    // 用于表示需要保存的文件名
    var pendingName: String? = null
    /**
     * Nullable because findViewById may return null; every use below goes through a safe call, so
     * a layout without the view simply skips that setup.
     */
    var dividerLine: View? = null
    var policyView: COUIPrivacyPolicyView? = null

    /**
     * 分割线的layoutParams
     */
    var dividerLayoutParams: ViewGroup.LayoutParams? = null
    var lastScrollY = 0
    var dividerAlpha: Float = 0F

    /**
     * 分割线透明度变化的高度偏移量。
     */
    val dividerAlphaChangeOffset by lazy {
        // Resolved once on first access, when resources are available, then cached;
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        resources.getDimensionPixelOffset(
            com.oplus.rensalia.base.R.dimen.line_alpha_range_change_offset
        )
    }

    /**
     * 分割线控件宽度随着内容滑动而变化的高度偏移量。
     */
    val dividerWidthChangeOffset by lazy {
        resources.getDimensionPixelOffset(
            com.oplus.rensalia.base.R.dimen.divider_width_change_offset
        )
    }

    /**
     * 左右边距之和。
     */
    val marginLeftRight by lazy {
        // Doubled because the same margin applies on both sides; for example, a 16 px
        // common_margin gives 32.
        resources.getDimensionPixelOffset(
            com.oplus.rensalia.base.R.dimen.common_margin
        ) * 2
    }

    /**
     * The two codes differ, so the when in onActivityResult can route each result; any other
     * request code is ignored there.
     */
    companion object {
        const val REQUEST_CODE_EMAIL = 0xff
        const val REQUEST_CODE_POST = 0xffff
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_privacy)
        val toolbar = findViewById<COUIToolbar>(R.id.toolbar)
        // Cleared before setSupportActionBar so the action bar takes an empty title.
        title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        rootView = requireViewById(R.id.root)
        dividerLine = findViewById(com.oplus.rensalia.base.R.id.divider_line)
        policyView = findViewById(R.id.policy_view)
        dividerLine?.let { line ->
            dividerLayoutParams = line.layoutParams
            line.post(TaskCallbackRunnable(this, line, 2))
        }
        policyView?.apply {
            // This heading is added before any section, so it is the first child of the policy
            // view.
            val title = inflateTextView(
                com.support.privacypolicy.R.layout.coui_component_privacy_policy_article_heading
            )
            val padding = title.dimensionOf(
                com.support.privacypolicy.R.dimen.coui_component_privacy_policy_title_padding
            )
            // The one padding value is used on all four sides.
            title.setPadding(padding, padding, padding, padding)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.topMargin = context.resources.getDimensionPixelSize(
                com.support.privacypolicy.R.dimen.coui_component_privacy_policy_title_margin_top
            )
            title.layoutParams = layoutParams
            title.tag = 1
            title.text = getString(R.string.rensalia_personal_privacy_link)
            addView(title)
            addSection {
                // The span covers the whole string, from 0 to its length, so the entire text is
                // one link.
                val viewString = getString(com.oplus.ai.settingsui.R.string.btn_download)
                val spanString =
                    SpannableStringBuilder(viewString).apply {
                        var privacyDocumentSpan = PrivacyDocumentSpan(
                            this@PersonalPrivacyActivity,
                            context
                        )
                        setSpan(
                            privacyDocumentSpan,
                            0,
                            viewString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                addArticleBody {
                    // The movement method lets the TextView pass touches to the span set in its
                    // text.
                    movementMethod = LinkMovementMethod.getInstance()
                    spanString
                }
            }
            // Each body is rendered by case: a jumpBody gives a linked heading or linked article
            // body, and otherwise isBody, isBodyBold and alignRight pick the layout. A null
            // content adds nothing.
            DomesticPolicySections(
                this@PersonalPrivacyActivity
            ).buildSections().forEach { section ->
                addSection {
                    for (body in section.bodyList) {
                        body.jumpBody?.run {
                            var link = this.link
                            var content = this.content
                            val uri = this.uri
                            var start = this.startIndex
                            // A startIndex of -1 means the link is located by text. For example,
                            // content "Read the policy here" with link "policy" gives start 9 and
                            // end 15.
                            if (start == -1) {
                                start = content.indexOf(link)
                            }
                            var end = start + link.length
                            val span = SpannableStringBuilder(content).apply {
                                setSpan(
                                    PrivacyLinkSpan(
                                        this@PersonalPrivacyActivity,
                                        this@PersonalPrivacyActivity,
                                        uri
                                    ),
                                    start,
                                    end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                            // A bold jump body uses the section heading layout, so the link
                            // appears in heading style instead of body style.
                            if (body.isBodyBold) {
                                this@addSection.inflateTextView(
                                    com.support.privacypolicy.R.layout.coui_component_privacy_policy_section_heading
                                ).apply {
                                    movementMethod = LinkMovementMethod.getInstance()
                                    text = span
                                }.also { addView(it) }
                            } else this@addSection.addArticleBody {
                                movementMethod = LinkMovementMethod.getInstance()
                                span
                            }
                        } ?: run {
                            // Only reached when jumpBody is null; these texts get no link span.
                            if (body.isBody) {
                                if (body.isBodyBold) {
                                    body.content?.run {
                                        this@addSection.inflateTextView(
                                            com.support.privacypolicy.R.layout.coui_component_privacy_policy_section_heading
                                        ).apply {
                                            text = this@run
                                        }.also { addView(it) }
                                    }
                                } else body.content?.run {
                                    // Right-aligned bodies inflate the app's own layout with a
                                    // null parent, then are added to the section directly.
                                    if (body.alignRight) {
                                        (View.inflate(
                                            context,
                                            R.layout.privacy_policy_article_body_full,
                                            null
                                        ) as TextView).apply {
                                            text = this@run
                                        }.also { addView(it) }
                                    } else this@addSection.addArticleBody { this@run }
                                }
                            } else {
                                body.content?.run {
                                    this@addSection.inflateTextView(
                                        com.support.privacypolicy.R.layout.coui_component_privacy_policy_section_heading
                                    ).apply {
                                        text = this@run
                                    }.also { addView(it) }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If the layout has no such ScrollView, no scroll listener is attached.
        findViewById<ScrollView>(R.id.scrollview)?.setOnScrollChangeListener(
            PersonalPrivacyScrollListener(
                this
            )
        )
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the animation applies to this closing transition; 0 means
        // no enter animation for the screen shown next.
        overridePendingTransition(
            0,
            com.support.appcompat.R.anim.coui_close_slide_exit
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_EMAIL -> {
                    // Nothing is saved unless both the returned Uri and pendingName are non-null.
                    data?.data?.run {
                        pendingName?.apply {
                            // The file is written inside a coroutine on DefaultThreadScope.DEFAULT
                            // rather than inline in this callback.
                            DefaultThreadScope.DEFAULT.launch {
                                FileHelper.saveFileToUri(
                                    this@PersonalPrivacyActivity,
                                    this@run,
                                    this@apply
                                )
                                // postDelayed runs the snackbar code on the view's UI thread 200
                                // ms after the save call returns. The bar is shown for 2000 ms.
                                rootView.postDelayed({
                                    // A "saved" bar whose action opens the saved file.
                                    COUISnackBar.make(rootView, getString(R.string.toast_save_finish), 2000).apply {
                                        setOnAction(R.string.view_detail, UriClickListener(this@run, this@PersonalPrivacyActivity))
                                    }.show()
                                }, 200)
                            }
                        }
                    }
                }

                // The returned Uri is handed to FileHelper with no pending-name check.
                REQUEST_CODE_POST -> {
                    data?.data?.let {
                        FileHelper.handleResultUri(this, it)
                    }
                }
            }
        }
    }
}
