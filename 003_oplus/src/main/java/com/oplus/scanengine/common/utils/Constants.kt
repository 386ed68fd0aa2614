/*
 * Fixed strings: a default scan tag, a version, a warning label and a separator.
 */
package com.oplus.scanengine.common.utils

object Constants {
    const val SCAN_DEFAULT = "SCAN_DEFAULT"

    const val VERSION = "0.0.48"
    const val DANGEROUS_WEB = "DANGEROUS WEB"
    const val SPLIT_CHAR = "; "

}
