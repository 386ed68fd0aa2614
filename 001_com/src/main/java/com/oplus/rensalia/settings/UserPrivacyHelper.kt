/*
 * Builds and shows the privacy consent dialog and the withdraw-privacy dialog, registering them
 * with DialogUtils under DIALOG_PRIVACY_ALERT and DIALOG_PRIVACY_WITHDRAW. showUserPrivacyAlert
 * shows the consent dialog directly in a ComponentActivity, or else starts
 * PrivacyTransparentActivity with caller and scene in a bundle. Agreeing stores consent, reports
 * it, turns the switch on and dispatches a PRIVACY_CONFIRM UpdateEvent. When the dialog was opened
 * with configLoad, that event carries a listener that shows load progress on the agree button. On
 * close, the dismiss listener reads the dialog's DialogInfo back by id and passes the final agreed
 * flag to tracking, the settings store and both callbacks.
 */
package com.oplus.rensalia.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.dialog.ProgressButtonStyler
import com.garberex.appcompat.textview.COUITextView
import com.oplus.aiunit.settings.PrivacyLinkSpan
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.ui.util.DialogFactory
import com.oplus.rensalia.base.ui.util.DialogInfo
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.settings.widget.CustomProgressButton
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.third.dcs.data.PersonalSwitchTrack
import com.oplus.rensalia.third.dcs.data.PrivacyUiShowTrack
import com.oplus.rensalia.ui.R
import dialog.DialogBuilder
import dratelin.event.UpdateEvent
import kotlinx.coroutines.launch
import app.text.LinkTouchMovementMethod
import org.koin.java.KoinJavaComponent
import app.privacy.PrivacyWithdrawCallback
import listener.CheckUpdateListener
import style.ViewStyleUtils
import ui.text.TextSizeUtils
import tracking.TrackDataSink
import util.ActivityUtils

private const val TAG = "UserPrivacyHelper"
private const val DIALOG_PRIVACY_ALERT = 2001
private const val DIALOG_PRIVACY_WITHDRAW = 2003

/**
 * Created on first use and bound to the main looper, so posted work runs on the UI thread;
 * CheckUpdateUpdateListener clears all of its pending messages when a check ends.
 */
val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

fun buildPrivacyLinkText(context: Context, activity : ComponentActivity?): SpannableStringBuilder {
    val linkText = context.getString(R.string.rensalia_personal_privacy_link)
    val fullText = context.getString(R.string.privacy_protocol_statement, linkText)
    // The statement format is expected to embed linkText, and the span covers its first
    // occurrence; a 5-character link found at index 20 gives the range 20 to 25.
    val start = fullText.indexOf(linkText)
    val end = start + linkText.length
    val privacyLink = PrivacyLinkSpan(context, activity)
    return SpannableStringBuilder(fullText).apply {
        // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the link is not taken into the
        // span.
        setSpan(privacyLink, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun finishAlertDialog(activity: FragmentActivity, dialogId: Int) {
    // The flag is cleared before dismissing because the dismiss listener reads it to decide
    // whether to finish the activity.
    DialogUtils.getDialogInfo(activity, dialogId)?.finishActivityWhenDismiss = false
    DialogUtils.dismiss(activity, dialogId)
    LogUtil.debug(TAG, "finishAlertDialog activity = $activity, dialogId = $dialogId")
}

fun showUserPrivacyAlert(context: Context, userPrivacyCallBack: PrivacyListener?,
                         caller: String?, scene: String?) {
    LogUtil.debug(TAG, "showUserPrivacyAlert")
    // A ComponentActivity can host the dialog itself; any other context gets a transparent
    // activity, and NEW_TASK is required when starting an activity from a non-activity context.
    if (context is ComponentActivity) {
        showUserPrivacyAlertWithActivity(context, caller = caller, scene = scene, userPrivacyCallBack = userPrivacyCallBack)
    } else {
        val intent = Intent(context, PrivacyTransparentActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            val bundle = Bundle().apply {
                // Only non-null values are added, and the whole bundle travels as a single nested
                // extra.
                caller?.let { putString("package::package_name", it) }
                scene?.let { putString("package::scene_name", it) }
            }
            putExtra("ai::key::activity_intent_data", bundle)
        }
        ActivityUtils.startActivitySafe(context, intent)
    }
}

fun showUserPrivacyAlertWithActivity(activity: ComponentActivity,
                                     finishActivityWhenDismiss : Boolean = false,
                                     caller: String?,
                                     scene: String? = null,
                                     configLoad : Boolean = false,
                                     disableToast : Boolean = true,
                                     userPrivacyCallBack: PrivacyListener? = null,
                                     remoteCallback : CheckUpdateListener? = null) {
    // The dialog is built on the main thread. agreed and isLoading are captured and shared by the
    // agree handler, the update listener and the dismiss listener below.
    MainThreadScope.MAIN.launch {
        LogUtil.debug(TAG, "showUserPrivacyAlertWithActivity")
        val scope = activity.lifecycleScope
        var agreed = false
        var isLoading = false
        val builder = DialogBuilder(activity)
        LogUtil.debug(TAG, "caller: $caller")
        // A null caller, or one without the rensalia package in its name, gets the external style.
        if (caller?.contains("com.oplus.rensalia") != true) {
            builder.applyExternalCallerStyle()
        }
        builder.apply {
            setCancelable(false)
            setTitleText(context.getString(R.string.privacy_title))
            val inflater = LayoutInflater.from(context)
            val view: View = inflater.inflate(R.layout.layout_withdraw_privacy, null, false)

            setView(view)

            // Domestic status selects the shorter content string; everything else in the layout is
            // the same.
            view.findViewById<TextView>(R.id.txt_content)!!.text = if (AppStatusOwner.isDomestic()) {
                context.getString(R.string.privacy_content_simple)
            } else {
                context.getString(R.string.privacy_content)
            }
            val linkTextView = view.findViewById<TextView>(R.id.txt_link)!!
            linkTextView.movementMethod = LinkTouchMovementMethod.instance
            linkTextView.text = buildPrivacyLinkText(linkTextView.context, activity)
            val agreeButton = view.findViewById<CustomProgressButton>(R.id.btn_privacy_confirm)!!.apply {
                visibility = View.VISIBLE
                // A maximum of 100 matches onProgress below, where a value of 40 fills 40 of 100
                // and sets the label to "40%".
                setMax(100)
                text = context.getString(R.string.privacy_button_agree)
            }
            val exitButton = view.findViewById<COUITextView>(R.id.txt_privacy_exit)!!.apply {
                // The exit label's size is taken from a progress-bar dimension and scaled by the
                // current system font scale.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.scaleTextSize(
                    resources.getDimensionPixelSize(com.support.progressbar.R.dimen.coui_install_download_progress_textsize).toFloat(),
                    resources.configuration.fontScale, 2))
                visibility = View.VISIBLE
                text = context.getString(R.string.privacy_button_not_agree)
                ViewStyleUtils.applyStyle(this)
            }

            agreeButton.setActionEventChangeListener(object : ProgressButtonStyler {
                override fun applyProgressStyle(button: CustomProgressButton) {
                    // Once loading has started, further taps are ignored; on the path that
                    // dismisses at once, isLoading stays false.
                    if(isLoading) return
                    LogUtil.debug(TAG, "showUserPrivacyAlert onBottomButtonClick")
                    agreed = true

                    // Consent is written immediately, and the dismiss listener writes the final
                    // agreed value to the same key again.
                    SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
                    reportPrivacyAgreed(true)
                    SwitchCompat.setSwitch(context, true)
                    SwitchCompat.getSettingsStore().checkKey(0, "ai::key::close_download_in_boot_setup")

                    val dialogInfo = DialogUtils.getDialogInfo(activity, DIALOG_PRIVACY_ALERT)
                    // With no DialogInfo or with configLoad, the dialog stays open in a loading
                    // state: exit is disabled and dimmed to 0.3. Otherwise it closes at once, and
                    // the dismiss listener then runs with agreed true.
                    if(dialogInfo == null || dialogInfo.configLoad) {
                        LogUtil.debug(TAG, "startUpdate")
                        isLoading = true
                        exitButton.isEnabled = false
                        exitButton.alpha = 0.3f
                        agreeButton.text = context.getString(R.string.privacy_config_loading_title)
                    } else {
                        DialogUtils.dismiss(activity, DIALOG_PRIVACY_ALERT)
                    }

                    var updateListener: UpdateEvent.UpdateListener? = null
                    // A listener is built only for a registered dialog opened with configLoad; in
                    // every other case the event is dispatched with a null listener.
                    if(dialogInfo != null && dialogInfo.configLoad) {
                        updateListener = object : UpdateEvent.UpdateListener {
                            override fun onFail(retCode: Int) {
                                // On failure the dialog closes while agreed is still true, so the
                                // dismiss listener still reports agreement.
                                CommonUnitStore.refreshAppCheckUpdate(activity, false)
                                MainThreadScope.MAIN.launch {
                                    DialogUtils.dismiss(activity, DIALOG_PRIVACY_ALERT)
                                    Toast.makeText(context, context.getString(R.string.toast_config_load_fail), Toast.LENGTH_SHORT).show()
                                }
                            }

                            override fun onProgress(progress: Int) {
                                // The button is looked up again through the registered dialog, so
                                // updates that arrive after dismissal find nothing and change
                                // nothing.
                                scope.launch {
                                    LogUtil.debug(TAG, "updateProgress $progress")
                                    val dialog = DialogUtils.getDialogInfo(activity, DIALOG_PRIVACY_ALERT)?.dialog
                                    dialog?.let {
                                        val bottonView = it.findViewById<CustomProgressButton>(R.id.btn_privacy_confirm)
                                        bottonView?.let {
                                            it.text = "$progress%"
                                            it.setProgress(progress)
                                        }
                                    }
                                }
                            }

                            override fun onSuccess(version: Long) {
                                CommonUnitStore.refreshAppCheckUpdate(activity, true)
                                scope.launch {
                                    DialogUtils.dismiss(activity, DIALOG_PRIVACY_ALERT)
                                    // dialogInfo is known to be non-null here because this
                                    // listener exists only in that case; disableToast defaults to
                                    // true, so the toast shows only when a caller passes false.
                                    if (!dialogInfo.disableToast) {
                                        Toast.makeText(context, context.getString(R.string.toast_config_load_success), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }

                    }

                    // Unlike the getOrNull used for tracking, get requires an EventScheduler to be
                    // registered with Koin.
                    KoinJavaComponent.getKoin().get<EventScheduler>()
                        .dispatchEvent(UpdateEvent(EventId.PRIVACY_CONFIRM, updateListener))
                }
            })

            exitButton.setOnClickListener {
                LogUtil.debug(TAG, "showUserPrivacyAlert onExitButtonClick")
                // Dismissing without agreeing leaves agreed false, and the dismiss listener
                // records and reports that.
                DialogUtils.dismiss(activity, DIALOG_PRIVACY_ALERT)
            }

            setOnDismissListener {
                val dialogInfo = DialogUtils.getDialogInfo(activity, DIALOG_PRIVACY_ALERT)
                LogUtil.debug(TAG, "UserPrivacyAlert dismiss agreed: $agreed")
                KoinJavaComponent.getKoin().getOrNull<TrackDataSink>()
                    ?.onTrack(PrivacyUiShowTrack(dialogInfo?.scene.toString(), dialogInfo?.caller.toString(), agreed))
                SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", agreed)
                dialogInfo?.userPrivacyCallBack?.onPrivacyAgreed(agreed)
                // 1 means agreed and 0 declined; onUI(0) pairs with the onUI(1) sent after the
                // dialog is shown.
                dialogInfo?.remoteCallback?.onSwitch(if(agreed) 1 else 0)
                dialogInfo?.remoteCallback?.onUI(0)
                if(dialogInfo?.finishActivityWhenDismiss == true) {
                    activity.finish()
                }
            }

            // The builder and its listeners are already set up, but nothing is shown and onUI(1)
            // is not sent for a finishing or destroyed activity.
            if (activity.isFinishing || activity.isDestroyed) {
                return@launch
            }
            DialogUtils.showDialog(activity,  object : DialogFactory {
                override fun create(activity: ComponentActivity, vararg args: Any?): DialogInfo {
                    // The dialog is shown only when DialogUtils calls create. The DialogInfo
                    // returned there stores every argument that the listeners later read back by
                    // id.
                    val dialog = builder.show()
                    val btnAgree = dialog.findViewById<CustomProgressButton>(R.id.btn_privacy_confirm)
                    val tvContent = dialog.findViewById<TextView>(R.id.txt_content)
                    if (btnAgree != null && tvContent != null) {
                        // Both listeners are attached only when the button and the content view
                        // are both present in the shown dialog.
                        btnAgree.addOnLayoutChangeListener(PrivacyButtonLayoutChangeListener(btnAgree, tvContent))
                        btnAgree.addOnAttachStateChangeListener(PrivacyButtonAttachListener(btnAgree, tvContent))
                    } else {
                        LogUtil.debug(TAG, "btnAgree == null || tvContent == null")
                    }
                    return DialogInfo(
                        dialog = dialog,
                        userPrivacyCallBack = userPrivacyCallBack,
                        remoteCallback = remoteCallback,
                        finishActivityWhenDismiss = finishActivityWhenDismiss,
                        caller = caller,
                        scene = scene,
                        configLoad = configLoad,
                        disableToast = disableToast
                    )
                }
            } , DIALOG_PRIVACY_ALERT)

            remoteCallback?.onUI(1)
        }
    }
}

fun showWithdrawPrivacyDialog(context: FragmentActivity, privacyDialogCallback: PrivacyListener?) {
    // Reuses the consent dialog's layout with withdraw texts. Unlike the consent dialog, this one
    // is shown by builder.show() before its buttons are set up, and only afterwards registered
    // under DIALOG_PRIVACY_WITHDRAW.
    val view = LayoutInflater.from(context).inflate(R.layout.layout_withdraw_privacy, null, false)
    val builder = DialogBuilder(context).apply { setView(view) }
    view.findViewById<TextView>(R.id.txt_content)!!.text = context.getString(R.string.withdraw_privacy_notice)
    val linkTextView = view.findViewById<TextView>(R.id.txt_link)!!
    linkTextView.movementMethod = LinkTouchMovementMethod.instance
    // With no activity given, the link span is built from the context alone.
    linkTextView.text = buildPrivacyLinkText(context, null)
    builder.setTitleText(context.getString(R.string.withdraw_privacy_title))
    val dialog = builder.show()

    view.findViewById<CustomProgressButton>(R.id.btn_privacy_confirm)!!.apply {
        visibility = View.VISIBLE
        text = context.getString(R.string.withdraw_not_yet)
        // The confirm button is labelled from withdraw_not_yet, and its tap is handled by
        // PrivacyWithdrawCallback.
        setActionEventChangeListener(PrivacyWithdrawCallback(context))
    }
    view.findViewById<COUITextView>(R.id.txt_privacy_exit)!!.apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.scaleTextSize(
            resources.getDimensionPixelSize(com.support.progressbar.R.dimen.coui_install_download_progress_textsize).toFloat(),
            resources.configuration.fontScale, 2))
        visibility = View.VISIBLE
        text = context.getString(R.string.withdraw_quit)
        ViewStyleUtils.applyStyle(this)
        setOnClickListener(ActionClickListener(context, 2))
    }

    // PrivacyDialogCallback wraps the dialog that is already showing, together with the caller's
    // listener, for DialogUtils.
    DialogUtils.showDialog(context,  PrivacyDialogCallback(dialog, privacyDialogCallback), DIALOG_PRIVACY_WITHDRAW)
}

fun reportPrivacyAgreed(agree : Boolean) {
    // getOrNull means the report is skipped without error when no TrackDataSink is registered.
    val dataSink = KoinJavaComponent.getKoin().getOrNull<TrackDataSink>()
    dataSink?.onTrack(PersonalSwitchTrack(agree))
}
