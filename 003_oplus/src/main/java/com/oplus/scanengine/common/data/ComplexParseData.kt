/*
 * Extends a parse result with a mutable diff number and applet name, and adds both to the parent's
 * string form.
 */
package com.oplus.scanengine.common.data

import android.graphics.Bitmap

class ComplexParseData constructor(
    type: ParsedResultType,
    displayResult: String,
    parsedImg: Bitmap?,
    var diff: Int = 0,
    var appletName: String = ""
) : ParseData(type, displayResult, parsedImg) {
    override fun toString(): String {
        return super.toString() + ", diff:" + diff + ", appletName:" + appletName
    }
}
