/*
 * Prepares a native NLP model from plugin assets and runs text through it. initModel copies the
 * asset model folder into the plugin's files directory. It then checks the copied files against
 * the sizes and SHA-256 hashes listed in hash.json, storing the result in the host's shared
 * preferences so that a passed check is skipped later. Finally it initialises the native library
 * with the copied config.json. process retries initialisation when needed, reads its options from
 * the frame, calls the native code under the object's lock and passes the raw output to NlpParser.
 * release clears isInit, so the next process call initialises again.
 */
package com.oplus.aiunit.plugin.nlp.core

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.plugin.base.util.FileUtil
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.rensalia.plugin.nlp.jni.NlpJNI
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray

class NlpEngine {

    /**
     * Set by init; the host context holds the shared preferences with the verification result, and
     * the plugin context supplies the assets and the files directory.
     */
    private var hostContext: Context? = null
    private var pluginContext: Context? = null

    /**
     * Loaded from preferences in init and set by initModel; while false, initModel verifies before
     * loading and stops if verification fails.
     */
    private var verifyHashSuccess = false
    /**
     * Volatile so that process can check it without the lock before rechecking it inside
     * synchronized.
     */
    @Volatile private var isInit: Boolean = false

    private var parser: NlpParser = NlpParser()

    // step 1: copy model to local
    // step 2: verify hash (only until it has succeeded once)
    // step 3: load config and init model

    @Synchronized
    private fun initModel(context: Context) {
        val modelPath = "${context.filesDir}${File.separator}${MODEL_CACHE_FOLDER}"
        try {
            val result = FileUtil.copyAssetsToLocal(context, MODEL_ASSETS_FOLDER, modelPath, !verifyHashSuccess)
            // A failed check is also written, as false, so verification runs again on the next
            // initModel call.
            if (!verifyHashSuccess) {
                verifyHashSuccess = verifyHash()
                hostContext?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)?.let { sp ->
                    sp.edit().apply {
                        putBoolean(KEY_VERIFY_RESULT, verifyHashSuccess)
                    }.apply()
                }
                PluginLog.i(TAG, "initModel verify hash result $verifyHashSuccess")
            }

            // The check failed, so isInit stays false and process returns kErrorNotInit after
            // retrying here.
            if (!verifyHashSuccess) {
                return
            }

            val initResult = NlpJNI.init(File(modelPath, MODEL_CONFIG_NAME).absolutePath)
            // Only a native result of 0 marks the engine ready.
            isInit = initResult == 0
            PluginLog.d(TAG, "initModel: $result $initResult. version = ${NlpJNI.getVersion()}")
        } catch (e: Exception) {
            PluginLog.e(TAG, "initModel failed. ${e.message}")
        }
    }

    /**
     * hash.json is an array of objects with fileName, fileSize and fileHash. Each listed file must
     * exist in the copy folder and match both the exact size and the hash, ignoring case. The
     * first mismatch returns false. An empty array returns true. A null plugin context or any read
     * or JSON error returns false.
     */
    private fun verifyHash(): Boolean {
        pluginContext?.let {
            val modelPath = "${it.filesDir}${File.separator}${MODEL_CACHE_FOLDER}"
            val hashPath = "${MODEL_ASSETS_FOLDER}/$HASH_NAME"
            try {
                val jsonArray = it.assets.open(hashPath).use { assets ->
                    InputStreamReader(assets).use { reader ->
                        JSONArray(reader.readText())
                    }
                }
                for(i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val fileName = jsonObject.getString("fileName")
                    val fileSize = jsonObject.getLong("fileSize")
                    val fileHash = jsonObject.getString("fileHash")

                    val file = File(modelPath, fileName)
                    if (!file.exists()) {
                        PluginLog.w(TAG, "verifyHash $fileName fail for not exists.")
                        return false
                    }
                    if (file.length() != fileSize) {
                        PluginLog.w(TAG, "verifyHash $fileName fail for size. ${file.length()} != $fileSize")
                        return false
                    }

                    val realHash = getSHA256(file)
                    // A null hash from a read failure never matches, so it fails the check.
                    if (realHash?.uppercase(Locale.ROOT) != fileHash.uppercase(Locale.ROOT)) {
                        PluginLog.w(TAG, "verifyHash $fileName fail for hash. $realHash != $fileHash")
                        return false
                    }
                }
                return true
            } catch (e: Exception) {
                PluginLog.w(TAG, "verifyHash err. ${e.message}")
            }
        }
        return false
    }

    /**
     * Streams the file through the digest in 8192-byte chunks and encodes the 32 resulting bytes
     * as 64 lowercase hex characters, returning null on any exception.
     */
    private fun getSHA256(file: File, upperCase: Boolean = false): String? {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(BYTE_LENGTH_DEFAULT) // chunk size
                var bytesRead: Int
                // read returns -1 at end of file, which ends the loop.
                while (fis.read(buffer).also { bytesRead = it } > 0) {
                    md.update(buffer, 0, bytesRead)
                }
            }
            val hashBytes = md.digest()
            val sb = StringBuilder()
            for (b in hashBytes) {
                sb.append(byteToHex(b, false))
            }
            if (upperCase) sb.toString().uppercase(Locale.ROOT) else sb.toString()
        } catch (e: Exception) {
            null
        }
    }

    private fun byteToHex(b: Byte, upperCase: Boolean = false): String {
        // Masking to 0..255 stops negative bytes from sign-extending, e.g. byte -1 gives "ff", and
        // byte 10 gives "a", which is padded to "0a".
        var hex = Integer.toHexString(0xFF and b.toInt())
        if (hex.length < 2) {
            hex = "0$hex"
        }
        return if (upperCase) hex.uppercase(Locale.ROOT) else hex
    }
    
    /**
     * Must run before process. A null plugin context skips model setup here, and process cannot
     * set it up later either.
     */
    fun init(hostContext: Context?, pluginContext: Context?) {
        this.hostContext = hostContext
        this.pluginContext = pluginContext
        parser.setContext(hostContext, pluginContext)

        PluginLog.d(TAG, "init")
        verifyHashSuccess = hostContext?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)?.getBoolean(
            KEY_VERIFY_RESULT, false) ?: false
        pluginContext?.let { initModel(it) }
    }

    fun process(fp: FramePackage?): Int {
        // Retries setup after a failed initialisation or after release.
        if (!isInit) {
            pluginContext?.let { initModel(it) }
        }

        if (!isInit) {
            PluginLog.e(TAG, "process not init!")
            return ErrorCode.kErrorNotInit.value()
        }

        val text: String = parser.createParamText(fp, PARAM_KEY_NLP_PARSED_TEXT)
        // A missing parameter gives false; only text equal to "true", ignoring case, enables
        // scheduling.
        val enableSchedule = fp?.getParamStr(PARAM_KEY_ENABLE_SCHEDULE).toBoolean()

        // A missing or empty value defaults to 1. A non-integer such as "abc" returns
        // kErrorInvalidParam before any native call, while "2" gives 2.
        val enableFilterType = if (fp?.getParamStr(PARAM_KEY_ENABLE_FILTER_TYPE)?.isEmpty() == false) {
            fp!!.getParamStr(PARAM_KEY_ENABLE_FILTER_TYPE).toIntOrNull() ?: return ErrorCode.kErrorInvalidParam.value()
        } else {
            1
        }
        PluginLog.d(TAG, "process text enable schedule: $enableSchedule. enable filter type: $enableFilterType.")

        var out: String? = null
        try {
            // initModel and release hold the same lock, and isInit is rechecked inside it, so the
            // native call does not run after a concurrent release has completed.
            out = synchronized(this) {
                if (!isInit) return ErrorCode.kErrorNotInit.value()
                NlpJNI.process(text, enableSchedule)
            }
            PluginLog.d(TAG, "process success")
        } catch (exception: Exception) {
            PluginLog.e(TAG, "process error: ${exception.message}")
        }

        // Null output from an exception and empty output both map to UNKNOWN.
        return if (out.isNullOrEmpty()) {
            ErrorCode.UNKNOWN.value()
        } else {
            parser.createNlpResult(out, fp, enableFilterType)
        }
    }

    @Synchronized
    fun release() {
        try {
            NlpJNI.release()
        } catch (e: Exception) {
            PluginLog.w(TAG, "release failed. ${e.message}")
        }
        parser.release()
        isInit = false
    }

    companion object {
        private const val TAG = "NlpEngine"

        private const val SP_NAME = "ai_plugin_kv"
        private const val KEY_VERIFY_RESULT = "schedule_verify_result"

        private const val BYTE_LENGTH_DEFAULT = 8192

        private const val MODEL_CONFIG_NAME   = "config.json"
        private const val MODEL_ASSETS_FOLDER = "model"
        private const val MODEL_CACHE_FOLDER  = "model"
        private const val HASH_NAME           = "hash.json"

        private const val PARAM_KEY_ENABLE_SCHEDULE        = "custom::enable_schedule"
        private const val PARAM_KEY_ENABLE_FILTER_TYPE     = "custom::enable_filter_type"
        /**
         * The only parameter key that is not private; process passes it to the parser to build the
         * input text.
         */
        const val PARAM_KEY_NLP_PARSED_TEXT     = "custom::nlp_schedule_parsed_text"
    }
}
