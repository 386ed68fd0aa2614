/*
 * Loads a named config as raw text, or returns null when it is unavailable.
 */
package com.oplus.rensalia.base.loader

interface ConfigLoader {
  fun loadConfig(configFileName: String): String?
}
