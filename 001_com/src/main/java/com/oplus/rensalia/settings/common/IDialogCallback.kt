package com.oplus.rensalia.settings.common

/**
 * onDismiss is a separate event from the confirm and cancel choices.
 */
interface IDialogCallback {
    fun onConfirm()
    fun onCancel()
    fun onDismiss()
}
