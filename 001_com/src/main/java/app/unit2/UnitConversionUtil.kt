/*
 * Converts a total and remaining amount to percent done, and seconds to a count with an M or S
 * unit.
 */
package app.unit2

import com.oplus.rensalia.base.utils.LogUtil

object UnitConversionUtil {
    @JvmStatic
    fun progressConversion(total: Long, remaining: Long): Float = runCatching {
        // E.g. total 200, remaining 50 gives 75; zero total gives 0, and results over 100 are
        // capped.
        if (total == 0L) 0f else (((total - remaining) / total.toDouble()) * 100f).toFloat().let { if (it > 100f) 100f else it }
    }.onFailure { LogUtil.p("UnitConversionUtil", "progressConversion failed: ${it.message}") }.getOrDefault(0f)

    @JvmStatic
    fun formatDuration(seconds: Long): Pair<String, String> {
        // E.g. 125 seconds gives 2 M; anything under 2 seconds gives 1 S.
        return if (seconds >= 60) {
            ("%d".format(seconds / 60) to "M")
        } else {
            when {
                seconds > 1 -> ("%d".format(seconds.toInt()) to "S")
                else -> ("%d".format(1) to "S")
            }
        }
    }
}
