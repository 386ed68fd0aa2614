/*
 * Loads pre-installed units bundled in the app's own assets: resource configs from Orange.json,
 * unit configs from unit_config_list.json, and one asset file at a time copied into a unified
 * directory. Each method wraps its work in a Trace section and passes results to the caller's
 * callback instead of returning them. Resource configs arrive as one list tagged with the APK
 * source value, while unit configs arrive one at a time.
 */
package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import android.os.Trace
import android.util.Log
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.FileUtil
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.orange.data.ResConfig
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

class ApkAssetsLoadStrategy : AssetLoadStrategy {
    companion object {
        private const val TAG = "ApkAssetsLoadStrategy"
    }

    /**
     * AssetLoadStrategyFactory.getStrategyByName matches on this value to find this strategy.
     */
    override val name = AssetLoadStrategyName.NAME_APK_ASSETS

    override suspend fun loadResConfigs(
        context: Context,
        onResConfigLoaded: (List<AssetsUnitStore.ResConfigWrapper>) -> Unit
    ) {
        Trace.beginSection("loadResConfigs-APK")
        // The anonymous TypeToken subclass keeps the generic List<ResConfig> type, which erasure
        // would otherwise lose, so Gson can build ResConfig elements.
        val type = object : TypeToken<List<ResConfig>>() {}.type
        // A null parse result becomes an empty list, so the callback still runs, with no items.
        val assetsResConfigList = ParseUtil.parseJsonFromAssets<List<ResConfig>>(context, "Orange.json", type) ?: emptyList()
        LogUtil.debug(TAG, "loadResConfigs got assetsResConfigList.size=${assetsResConfigList.size}")
        // Each config is tagged with AssetSource.APK.value, which later shows up as wrapper.from,
        // for example in the relocate error log.
        val wrappedResConfigs = assetsResConfigList.map { AssetsUnitStore.ResConfigWrapper(it, AssetSource.APK.value) }
        // The whole list goes to the callback in one call, unlike the per-item delivery in
        // loadUnitConfigs.
        onResConfigLoaded(wrappedResConfigs)
        Trace.endSection()
    }

    override suspend fun loadUnitConfigs(
        context: Context,
        onUnitLoaded: (AssetUnitConfig) -> Unit
    ) {
        Trace.beginSection("loadUnitConfigs-APK")
        // runCatching logs any failure from opening or parsing the file and lets the method return
        // normally instead of throwing.
        runCatching {
            context.assets.open("unit_config_list.json").use { inputStream ->
                InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                    val jsonArray = JsonParser.parseReader(reader)?.asJsonArray
                    jsonArray?.let {
                        // Each element is turned back into a string and parsed on its own, and
                        // nulls are dropped, so one bad entry is skipped. Because map finishes
                        // before forEach starts, a throw here means no config is delivered at all.
                        it.map { jE -> ConfigParser.createAssetUnitConfigFromJsonStr(jE.toString()) }
                            .filterNotNull()
                            .forEach { config ->
                                LogUtil.debugSanitized(TAG, "loadUnitConfigs got config=$config")
                                onUnitLoaded(config)
                            }
                    }
                }
            }
        }.onFailure {
            LogUtil.errorWithThrowable(TAG, "loadUnitConfigs failed", it)
        }
        Trace.endSection()
    }

    override suspend fun relocateUnitToUnifiedDir(
        context: Context,
        wrapper: AssetsUnitStore.ResConfigWrapper,
        unifiedPreinstalledDir: File
    ) {
        Trace.beginSection("relocateUnitToUnifiedDir-APK")
        val resConfig = wrapper.resConfig
        try {
            // resConfig.fileName is both the asset path and the path under the unified dir, so a
            // name with subfolders keeps that layout.
            val dest = File(unifiedPreinstalledDir, resConfig.fileName)
            // Parent folders must exist before outputStream can create the file.
            dest.parent?.let { File(it).mkdirs() }
            // Whatever already sits at the destination is removed, so the copy starts fresh.
            FileUtil2.deleteRecursively(dest)
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", LogUtil.sanitize("relocateUnitToUnifiedDir, copying apk pre-installed unit to ${dest.path}"))
            }
            dest.outputStream().use { outputStream ->
                context.assets.open(resConfig.fileName).use { inputStream ->
                    inputStream.transferTo(outputStream)
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught. It is logged with the config and its source tag.
            LogUtil.errorSanitizedWithThrowable(TAG, "relocateUnitToUnifiedDir, failed for $resConfig from ${wrapper.from}", e)
        }
        Trace.endSection()
    }
}
