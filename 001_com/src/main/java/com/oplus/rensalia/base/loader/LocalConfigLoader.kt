/*
 * Reads the config named "<name>.json" from the app's assets, using a Context that Koin injects.
 * It returns null when the asset cannot be opened.
 */
package com.oplus.rensalia.base.loader

import android.content.Context
import com.oplus.rensalia.core.utils.AILog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.IOException

class LocalConfigLoader : ConfigLoader, KoinComponent {
  val context: Context by inject()

  override fun loadConfig(configFileName: String): String? {
    try {
      val localFullFileName = configFileName + ".json"
      // A missing asset makes open throw IOException, which becomes null. Errors while reading are
      // handled inside readFile.
      return FileReadUtils.readFile(context.assets.open(localFullFileName))
    } catch (e: IOException) {
      AILog.e(TAG_NAME, "loadConfig: " + e)
      return null
    }
  }

  companion object {
    private const val TAG_NAME: String = "LocalConfigLoader"
  }
}
