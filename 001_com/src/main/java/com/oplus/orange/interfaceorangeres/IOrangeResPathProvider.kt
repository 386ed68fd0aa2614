package com.oplus.orange.interfaceorangeres

internal interface IOrangeResPathProvider {
    fun getRootDir(): String
    fun getOrangeResDirPath(): String

    /**
     * Version-specific paths come from getResDir, while getResParentDir omits the version.
     */
    fun getResParentDir(id: String, subDir: String): String
    fun getResDir(id: String, version: Int, subDir: String): String
}
