/*
 * Adds a mutable insecurity type string to a parse result and appends it to the parent's string
 * form.
 */
package com.oplus.scanengine.common.data

import android.graphics.Bitmap

class InsecurityParseData constructor(
    type: ParsedResultType,
    displayResult: String,
    parsedImg: Bitmap?,
    var insecurityType: String
) : ParseData(type, displayResult, parsedImg) {
    override fun toString(): String {
        return super.toString() + ", insecurityType:" + insecurityType
    }
}
