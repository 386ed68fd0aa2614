package com.oplus.orange.core.config

/**
 * As a data class, equality and hashCode cover all seven fields, not only id.
 */
data class ResConfig(

    /**
     * unique identifier in configuration list
     */
    var id: String = "",

    /**
     * resource version
     */
    var version: Int = 0,

    /**
     * resource full file name
     */
    var fileName: String = "",

    /**
     * file size
     */
    var fileSize: Long = 0,

    /**
     * hash of file
     */
    var fileHash: String = "",

    /**
     * base type of resource file, see [ResType.find]
     */
    var type: ResType = ResType.FILE,

    /**
     * the subdir of the resource
     */
    var subDir: String = "",
)
