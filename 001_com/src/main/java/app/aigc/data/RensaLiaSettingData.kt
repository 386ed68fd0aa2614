/*
 * Immutable settings state that pairs a loading flag with a download state and optional download
 * info.
 */
package app.aigc.data

data class RensaLiaSettingData(
    val loadingState: Boolean = false,

    val downloadState: Int = 1,

    val downloadInfo: Pair<Boolean, Long>? = null
) {
    companion object {

    }
}
