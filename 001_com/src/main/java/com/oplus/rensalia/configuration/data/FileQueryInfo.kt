/*
 * One file's id, download code and full download size.
 */
package com.oplus.rensalia.configuration.data

data class FileQueryInfo(
    var fileId: Int = 0,
    var downloadType: Int = 0,
    var fullDownloadSize: Long = 0
) {
    /**
     * Equality and hashing use only fileId, so entries with the same id but different sizes count
     * as equal in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? FileQueryInfo)?.fileId == this.fileId
    }

    override fun hashCode(): Int {
        return this.fileId
    }

    override fun toString(): String {
        return "($fileId, $downloadType, $fullDownloadSize)"
    }
}
