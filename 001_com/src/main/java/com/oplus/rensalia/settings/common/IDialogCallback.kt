/*
 * Redeclares the three DialogCallback methods as abstract, so implementers must override each one.
 */
package com.oplus.rensalia.settings.common

import app.dialog.AlertDialogHelper

interface IDialogCallback : AlertDialogHelper.DialogCallback {
    override fun onConfirm()
    override fun onCancel()
    override fun onDismiss()
}
