/*
 * Progress dialog activity that keeps its dialogs and listener through onStop.
 */
package com.oplus.aiunit.download.ui.activity

class DownloadInstallDialogLLMActivity : DownloadInstallDialogPrivateActivity()
