/*
 * Holds the SDK version name and code, plus version thresholds kept as integers on the same scale
 * as the code.
 */
package com.oplus.orange.library

object OVersion {
    const val SDK_VERSION_NAME = "1.1.2-alphae3a43a3"
    const val SDK_VERSION_CODE = 112

    const val VERSION_CLS = 110
    const val VERSION_MEM = 109
    const val VERSION_TAI = 107

}
