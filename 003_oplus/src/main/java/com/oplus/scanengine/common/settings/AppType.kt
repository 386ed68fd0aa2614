/*
 * Three app kinds; ParseSettings keeps the current one, NoneApp by default.
 */
package com.oplus.scanengine.common.settings

enum class AppType() {
    OcrScanner,
    OPlusCamera,
    NoneApp
}
