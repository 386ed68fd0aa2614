/*
 * Describes one resource entry as mutable fields that all have defaults, so an instance can be
 * created empty and filled in afterwards; Keep stops the shrinker from removing or renaming it.
 */
package com.oplus.rensalia.orange.data

import androidx.annotation.Keep

@Keep

data class ResConfig(
    var id : String = "",
    var version : Int = 0,
    var fileName : String = "",
    var fileSize : Long = 0,
    var fileHash : String = "",
    var type: ResType = ResType.FILE,
    var subDir : String = "",
    var autoUninstall : Boolean = true,
    var unzipDirList : List<String> = listOf(),
    var schemaVersion : Pair<Int, Int> = Pair(1, 0)
) {
    /**
     * Leaves out fileName and fileHash, so neither ever appears in the text form.
     */
    override fun toString(): String {
        return "ResConfig($id, $version, $fileSize, $type, $subDir, $autoUninstall, $unzipDirList, $schemaVersion)"
    }
}
