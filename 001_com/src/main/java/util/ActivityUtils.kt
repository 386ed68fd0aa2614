package util

import android.content.Context
import android.content.Intent
import com.oplus.rensalia.base.utils.LogUtil

/**
 * Starts an activity; a failure, such as no matching activity, is only logged. Callers get no
 * result to check.
 */
fun Context.startActivitySafe(intent: Intent) {
    runCatching { startActivity(intent) }
        .onFailure { LogUtil.debug("ExtensionUtil", "startActivitySafe onFailure: $it") }
}

object ActivityUtils {
    @JvmStatic
    fun startActivitySafe(context: Context, intent: Intent) = context.startActivitySafe(intent)
}
