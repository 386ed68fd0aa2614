package app.download.request

import android.app.PendingIntent
import android.os.Bundle
import com.oplus.rensalia.download.core.Command
import com.oplus.rensalia.download.core.DownloadListener

/**
 * A download request for one scene or unit group, as a client or the app itself builds it.
 * Defaults: DOWNLOAD command, auto install on, and empty names.
 */
class DownloadRequest(
    sceneName: String? = "",
    packageName: String? = "",
    unitName: String? = "",
    var silence: Boolean = false,
    var allowAutoDownloads: ArrayList<Int>? = null,
    var enableCellular: Boolean = false,
    var enableProgressUI: Boolean = false,
    var skipConfirmUI: Boolean = false,
    var eventId: String? = "",
    var unitIdList: ArrayList<Int>? = null,
    var modelNameList: ArrayList<String>? = null,
    var callbackPendingIntent: PendingIntent? = null,
    var extras: Bundle? = null,
    var listener: DownloadListener? = null,
    var enableAutoInstall: Boolean = true,
) {
    var sceneName: String = sceneName ?: ""
    var packageName: String = packageName ?: ""
    var unitName: String = unitName ?: ""
    var enableProgressCallback: Boolean = false
    var allowResume: Boolean = true
    var allowRetry: Boolean = true
    var eventType: String = ""
    var command: Command = Command.DOWNLOAD
    var options: DownloadTexts = DownloadTexts()

    /**
     * The group the request downloads: a non-empty scene name wins, else the unit name; both
     * empty gives "".
     */
    val groupName: String
        get() = sceneName.ifEmpty { unitName }

    /**
     * 0 when the request names a scene, 1 when it names a unit only.
     */
    fun getRequestType(): Int = if (sceneName.isNotEmpty()) 0 else 1

    /**
     * Packs the request under the keys DownloadInstallDialogActivity reads back.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("ai::key::download::group_name", groupName)
        putString("package::scene_name", packageName)
        putString("package::unit_name", unitName)
        putString("ai::download::key::package_name", extras?.getString("package::package_name") ?: "")
        putBoolean("ai::download::key::enable_progress_ui", enableProgressUI)
        putBoolean("ai::download::key::enable_cellular", enableCellular)
        putBoolean("ai::download::key::silence", silence)
        putParcelable("ai::download::key::pending_intent", callbackPendingIntent)
        putString("ai::download::key::event_id", eventId ?: "")
        putBoolean("ai::download::key::skip_confirm_ui", skipConfirmUI)
        unitIdList?.let { putIntegerArrayList("package::unit_id_list", it) }
        modelNameList?.let { putStringArrayList("package::detect_name_list", it) }
        allowAutoDownloads?.let { putIntegerArrayList("ai::download::key::allow_auto_downloads", it) }
        putBoolean("ai::download::key::auto_install", enableAutoInstall)
    }

    override fun toString(): String = "DownloadRequest($groupName, $eventId, $command)"
}
