package app.download.request

/**
 * Texts a client supplies for the download dialogs and notifications. Empty means the default
 * text is used.
 */
class DownloadTexts {
    var aliasName: String = ""
    var title: String = ""
    var description: String = ""
    var downloadRetryTerm: String = ""
    var installRetryTerm: String = ""
    var downloadingTerm: String = ""
    var downloadCompleteTerm: String = ""
}
