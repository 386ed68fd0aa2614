/*
 * Per-file query results keyed by file id, plus an overall download code and total size; toString
 * prints the totals, then each entry.
 */
package com.oplus.rensalia.configuration.data

data class FileQueryWrapper(
    var downloadType: Int = 0,
    var totalDownloadSize: Long = 0,
    var totalMap: HashMap<Int, FileQueryInfo> = hashMapOf()
) {
    override fun toString(): String {
        val stringBuilder = StringBuilder().apply {
            append("[<<")
            append(downloadType)
            append(", ")
            append(totalDownloadSize)
            append(">>")
        }
        // Entries follow HashMap iteration order and each, including the last, is followed by a
        // comma, e.g. [<<1, 50>>(3, 1, 50),].
        for ((_, info) in totalMap) {
            stringBuilder.append(info.toString())
            stringBuilder.append(",")
        }
        stringBuilder.append("]")
        return stringBuilder.toString()
    }
}
