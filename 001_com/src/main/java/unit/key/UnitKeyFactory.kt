package unit.key

/**
 * Builds the key that matches an installed file to its unit: the same name, size and hash always
 * give the same key.
 */
object UnitKeyFactory {

    @JvmStatic
    fun createKey(fileName: String, fileSize: Long, fileHash: String): String =
        "${fileName}_${fileSize}_$fileHash"
}
