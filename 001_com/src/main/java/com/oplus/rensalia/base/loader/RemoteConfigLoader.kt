/*
 * Reads a config from the file path that CommonUnitStore gives for the name. It returns null when
 * no path is stored or when the file does not exist.
 */
package com.oplus.rensalia.base.loader

import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.core.utils.AILog
import org.koin.core.component.KoinComponent
import java.io.File
import java.io.FileInputStream

class RemoteConfigLoader : ConfigLoader, KoinComponent {

  override fun loadConfig(configFileName: String): String? {
    val filePath: String? = CommonUnitStore.getInternalConfigPath(configFileName)
    if (filePath.isNullOrEmpty()) {
      AILog.i(TAG_NAME, "loadConfig $configFileName path empty")
      return null
    }
    val file = File(filePath!!)
    if (!file.exists()) {
      AILog.i(TAG_NAME, "loadConfig return null")
      return null
    }
    // readFile closes this stream once it finishes reading.
    return FileReadUtils.readFile(FileInputStream(file))
  }

  companion object {
    private const val TAG_NAME: String = "RemoteConfigLoader"
  }
}
