/*
 * Keeps a copy of the bundled model assets in a destination folder and decides whether that copy
 * can be used. A copy is reusable only when its config.json version matches the one in assets and
 * its model_check.json marker records a passing SHA-256 check. copyModel deletes the folder and
 * copies the model and dict assets into it. It then checks every file listed in the assets'
 * hash.json by size and hash, and writes the outcome to the marker. setCheckModelFailed writes
 * false to the marker, so the next checkModelIsComplete fails and forces a recopy. No state is
 * kept in the object between calls; it all lives in those files.
 */
package com.oplus.aiunit.plugin.nlpCws.core

import android.content.Context
import android.text.TextUtils
import com.oplus.aiunit.plugin.base.util.FileUtil
import com.oplus.rensalia.plugin.base.util.PluginLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.MessageDigest

class NlpCwsModelHelper {
    /**
     * Masking with 0xFF turns signed bytes into the range 0–255, so byte -1 gives "ff". Single
     * digits are zero-padded, so 10 gives "0a".
     */
    private fun byteToHex(byte: Byte, toUpperCase: Boolean = false): String {
        var hexString = Integer.toHexString(byte.toInt() and 0xFF)
        if (hexString.length < 2) {
            hexString = "0$hexString"
        }
        return if (toUpperCase) hexString.uppercase() else hexString
    }

    /**
     * Returns true only when the local config has a non-empty version equal to the one in the
     * assets config. A missing file, a read or parse error, or a null context each give false.
     */
    private fun checkModelVersion(context: Context?, modelDirPath: String?): Boolean {
        val configFile = File(modelDirPath, MODEL_CONFIG_NAME)
        if (!configFile.exists()) {
            return false
        }
        var localVersion = ""
        try {
            val configJson = configFile.readText()
            localVersion = JSONObject(configJson)
                .optString(MODEL_CONFIG_VERSION_KEY)
        } catch (e: Exception) {
            PluginLog.w(TAG, "verify local model version err. ${e.message}")
        }
        if (TextUtils.isEmpty(localVersion)) {
            return false
        }

        if (context == null) {
            return false
        }
        try {
            context.assets.open("$MODEL_ASSETS_FOLDER/$MODEL_CONFIG_NAME")
                .use { inputStream ->
                    val cfgJson = InputStreamReader(inputStream)
                        .readText()
                    val assetsVersion = JSONObject(cfgJson)
                        .optString(MODEL_CONFIG_VERSION_KEY)
                    // Returning from inside use still closes the asset stream.
                    return TextUtils.equals(assetsVersion, localVersion)
                }
        } catch (e: Exception) {
            PluginLog.w(TAG, "verify assets model version err. ${e.message}")
        }
        return false
    }

    /**
     * Streams the file in 8 KB chunks and returns the digest as 64 hex characters, lower case
     * unless asked otherwise. Any I/O or digest error yields null.
     */
    private fun getSHA256(file: File, isToUpperCase: Boolean = false): String? {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file)
                .use { inputStream ->
                    val buffer = ByteArray(BYTE_LENGTH_DEFAULT)
                    var len: Int
                    // read returns -1 at end of file, which ends the loop.
                    while (inputStream.read(buffer).also { len = it } > 0) {
                        digest.update(buffer, 0, len)
                    }
                }
            val resultSHA256 = StringBuilder()
            digest.digest().forEach {
                resultSHA256.append(byteToHex(it))
            }
            return if (isToUpperCase) resultSHA256.toString().uppercase() else resultSHA256.toString()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Does nothing when the folder is missing. Otherwise it sets only the check key and keeps any
     * other keys already in the marker. Empty or unparsable content is replaced by a fresh object.
     */
    private fun saveCheckResultToJsonFile(modelDirPath: String, checkResult: Boolean) {
        val modelDir = File(modelDirPath)
        if (!modelDir.exists()) {
            return
        }
        val localFile = File(modelDirPath, MODEL_LOCAL_CHECK_FILE_NAME)
        if (!localFile.exists()) {
            localFile.createNewFile()
        }
        val cfgJson = localFile.readText()
        val json = try {
            if (TextUtils.isEmpty(cfgJson)) JSONObject() else JSONObject(cfgJson)
        } catch (e: Exception) {
            JSONObject()
        }
        json.put(MODEL_CHECK_SHA256_RESULT_KEY, checkResult)
        localFile.writeText(json.toString())
    }

    /**
     * hash.json must be a JSON array of objects with fileName, fileSize and fileHash. The first
     * missing, wrongly sized or mismatched file returns false. A missing key or malformed JSON
     * throws, which is caught and also returns false. An empty array returns true.
     */
    private fun verifyHash(mContext: Context, goalPath: String): Boolean {
        try {
            mContext.assets.open("$MODEL_ASSETS_FOLDER/$HASH_NAME").use { inputStream ->
                InputStreamReader(inputStream).use { inputStreamReader ->
                    val jsonText: String = inputStreamReader.readText()
                    val assetsData = JSONArray(jsonText)
                    for (i in 0 until assetsData.length()) {
                        val item = assetsData.getJSONObject(i)
                        // Names in hash.json use forward slashes and are converted to the platform
                        // separator before being joined to goalPath.
                        val fileName =
                            item.getString("fileName").replace("/", File.separator)
                        val fileSizeAssets = item.getLong("fileSize")
                        val fileHashAssets = item.getString("fileHash")
                        val localFilePath = String.format(
                            "%s%s%s",
                            goalPath,
                            File.separator,
                            fileName
                        )
                        val localFile = File(localFilePath)
                        if (!localFile.exists()) {
                            PluginLog.w(TAG, "verifyHash $fileName fail for not exists.")
                            return false
                        }

                        val fileSizeLocal: Long = localFile.length()
                        if (fileSizeLocal != fileSizeAssets) {
                            PluginLog.w(
                                TAG,
                                "verifyHash $fileName fail for size. $fileSizeLocal != $fileSizeAssets"
                            )
                            return false
                        }

                        val sha256Local: String? = getSHA256(localFile)
                        // Both sides are upper-cased, so the case used in hash.json does not
                        // matter. A null local hash, caused by a read error, never matches.
                        val hashLocal: String? = sha256Local?.uppercase()
                        val hashAssets: String = fileHashAssets.uppercase()
                        if (hashLocal != hashAssets) {
                            PluginLog.w(
                                TAG,
                                "verifyHash $fileName fail for hash. $sha256Local != $fileHashAssets"
                            )
                            return false
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            PluginLog.w(TAG, "verifyHash err. ${e.message}")
        }
        return false
    }

    /**
     * The version is compared first. After that, the marker must exist and hold true under the
     * check key; a missing marker, missing key or bad JSON gives false.
     */
    fun checkModelIsComplete(pluginContext: Context, dstFolder: String): Boolean {
        val isVersionSameFlag = checkModelVersion(pluginContext, dstFolder)
        if (!isVersionSameFlag) {
            return false
        }
        val localFile = File(dstFolder, MODEL_LOCAL_CHECK_FILE_NAME)
        if (!localFile.exists()) {
            return false
        }
        try {
            val localCheckJson = localFile.readText()
            return JSONObject(localCheckJson).optBoolean(MODEL_CHECK_SHA256_RESULT_KEY, false)
        } catch (e: Exception) {
            PluginLog.w(TAG, "verify local model version err. ${e.message}")
        }
        return false
    }

    fun copyModel(pluginContext: Context, dstFolder: String): Boolean {
        val dstDir = File(dstFolder)
        // The old folder is removed first so files from an earlier model cannot stay behind next
        // to the new copy.
        if (dstDir.exists()) {
            PluginLog.e(TAG, "copyModel delete dstDir ret=${dstDir.deleteRecursively()}")
        }
        val copy1 = FileUtil.copyAssetsToLocal(
            pluginContext,
            MODEL_ASSETS_FOLDER,
            dstFolder,
            true
        )

        // The dict subfolder is copied by a separate call into its own target, which is created
        // beforehand.
        val dictSrc = MODEL_ASSETS_FOLDER + File.separator + MODEL_ASSETS_FOLDER_DICT
        val dictDst = dstFolder + File.separator + MODEL_ASSETS_FOLDER_DICT
        val dictFolder = File(dictDst)
        if (!dictFolder.exists()) {
            dictFolder.mkdirs()
        }

        val copy2 = FileUtil.copyAssetsToLocal(
            pluginContext,
            dictSrc,
            dictDst,
            true
        )

        // Only the hash check decides the result; copy1 and copy2 are just logged.
        val verifyRet = verifyHash(pluginContext, dstFolder)
        PluginLog.i(
            TAG,
            "copyModel copy1=$copy1  copy2=$copy2 verify hash result $verifyRet"
        )
        // The marker is written after verification, so a later checkModelIsComplete can skip both
        // copying and hashing.
        saveCheckResultToJsonFile(dstFolder, verifyRet)
        return verifyRet
    }

    fun setCheckModelFailed(dstFolder: String) {
        saveCheckResultToJsonFile(dstFolder, false)
    }

    companion object {
        private const val TAG = "NlpCwsModelHelper"
        private const val BYTE_LENGTH_DEFAULT = 8 * 1024
        private const val MODEL_ASSETS_FOLDER = "model"
        private const val MODEL_ASSETS_FOLDER_DICT = "dict"
        private const val MODEL_CONFIG_NAME = "config.json"
        private const val MODEL_CONFIG_VERSION_KEY = "version"
        private const val MODEL_CHECK_SHA256_RESULT_KEY = "check_sha256_result"
        private const val HASH_NAME = "hash.json"
        private const val MODEL_LOCAL_CHECK_FILE_NAME = "model_check.json"
    }
}
