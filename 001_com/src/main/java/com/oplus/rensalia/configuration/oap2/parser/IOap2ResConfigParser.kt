/*
 * Contract: build a ResConfig from metadata and its file, null on failure.
 */
package com.oplus.rensalia.configuration.oap2.parser

import android.os.Bundle
import com.oplus.rensalia.orange.data.ResConfig
import java.io.File

interface IOap2ResConfigParser {
    fun parseResConfig(metaData: Bundle, resFile: File): ResConfig?
}
