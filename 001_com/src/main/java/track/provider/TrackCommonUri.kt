/*
 * Builds once, when the companion initializes, a content URI whose authority is the app package
 * name plus a fixed provider suffix.
 */
package track.provider

import android.net.Uri
import com.oplus.nearx.track.internal.common.content.AppContextProvider

class TrackCommonUri {
    companion object {
        private const val authority = ".Track.TrackCommonProvider"
        @JvmField
        val uri: Uri = Uri.parse("content://" + AppContextProvider.context.packageName + authority)
    }

}
