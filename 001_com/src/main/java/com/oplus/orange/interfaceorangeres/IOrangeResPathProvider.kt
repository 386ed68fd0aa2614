/*
 * Declares the root and resource directory paths; getResDir takes a version on top of the id and
 * subDir that getResParentDir takes.
 */
package com.oplus.orange.interfaceorangeres

internal interface IOrangeResPathProvider {
    fun getRootDir(): String
    val orangeResDirPath: String

    fun getResParentDir(id: String, subDir: String): String
    fun getResDir(id: String, version: Int, subDir: String): String
}
