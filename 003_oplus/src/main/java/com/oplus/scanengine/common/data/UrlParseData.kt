/*
 * Adds routing details to a parsed URL result. The inherited byte entity stays null, and toString
 * appends the route.
 */
package com.oplus.scanengine.common.data

import android.graphics.Bitmap

class UrlParseData(
    type: ParsedResultType,
    displayResult: String,
    parsedImg: Bitmap?,
    var urlInfo: QRouter
) : ParseData(type, displayResult, parsedImg) {
    override fun toString(): String {
        return super.toString() + ", urlInfo:" + this.urlInfo
    }
}
