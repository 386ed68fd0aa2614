/*
 * Groups several URL parse results under one open parse result and builds its description from
 * theirs.
 */
package com.oplus.scanengine.common.data

import android.content.Context
import android.graphics.Bitmap

open class MultiParseData constructor(
    type: ParsedResultType,
    displayResult: String,
    parsedImg: Bitmap?,
    var routers: ArrayList<UrlParseData>
) : ParseData(type, displayResult, parsedImg) {
    override fun getDescription(context: Context): String {
        val dbBuilder = StringBuilder()
        for (data in routers) {
            // The separator goes only between parts, so descriptions a and b give "a、b", and an
            // empty routers list gives "".
            if (dbBuilder.isNotEmpty()) {
                dbBuilder.append("、")
            }
            dbBuilder.append(data.getDescription(context))
        }
        return dbBuilder.toString()
    }

    override fun toString(): String {
        return super.toString() + ", routers:" + routers
    }
}
