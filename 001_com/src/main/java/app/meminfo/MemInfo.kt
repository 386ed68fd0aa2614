package app.meminfo

/**
 * Memory info.
 *
 */
class MemInfo
{
    /**
     * The total memory.
     */
    var totalMem = 0L

    /**
     * The available memory.
     */
    var availMem = 0L

    // Both counts stay 0 until a caller assigns them.
    override fun toString() = "MemInfo(totalMem:$totalMem, availMem:$availMem)"
}
