/*
 * Holds one parsed scan result and turns it into a short display label. getDescription passes the
 * current type and text to parsedResultTypToDescription. That method reads a fixed string resource
 * for most types, takes the network name for WIFI or the host for URI, and otherwise keeps the raw
 * text. Every label then passes through adjustDisplayResult, so a long label is cut to 22
 * characters. The fields are mutable and read at call time, so later assignments change the next
 * label.
 */
package com.oplus.scanengine.common.data

import android.content.Context
import android.graphics.Bitmap
import com.oplus.scanengine.common.utils.LogUtils
import com.oplus.rensalia.plugin.scan.R
import java.net.URI
import java.util.Locale

open class ParseData @JvmOverloads constructor(
    type: ParsedResultType,
    displayResult: String,
    parsedImg: Bitmap?,
    entity: ByteArrayEntity? = null
) {

    var type: ParsedResultType = type

    var displayResult: String = displayResult

    var parsedImg: Bitmap? = parsedImg

    var entity: ByteArrayEntity? = entity

    // Long results are cut to their first 19 characters followed by "..."
    private fun adjustDisplayResult(displayResult: String): String {
        val tmp = displayResult.trim()
        // Length is measured on the trimmed text. A 30-character result becomes its first 19
        // trimmed characters plus "...", 22 characters in all, while text of 20 or fewer trimmed
        // characters comes back as given.
        return if (tmp.length > 20) {
            tmp.substring(0, 19) + "..."
        } else {
            displayResult
        }
    }

    private fun getDomainFromURI(displayResult: String): String {
        return try {
            // The scheme check ignores case, so text starting with http or https in any case is
            // parsed and reduced to its host, and any other text is returned whole.
            val lowerCase = displayResult.lowercase(Locale.getDefault())
            if (lowerCase.startsWith("http")) {
                URI(displayResult).host
            } else {
                displayResult
            }
        } catch (e: Exception) {
            // A malformed address makes the URI constructor throw, so the error is logged and the
            // full text is used as the label instead.
            LogUtils.e(TAG, "getDomainFromURI error: ${e.message}")
            displayResult
        }
    }

    private fun getNameFromAddressBook(displayResult: String): String {
        val start = displayResult.indexOf("TEL:")
        val end: Int = if (displayResult.contains(";")) {
            displayResult.indexOf(";", start)
        } else {
            displayResult.indexOf("\n", start)
        }
        return if (start in 0 until end && end < displayResult.length) {
            displayResult.substring(start + 4, end)
        } else {
            ""
        }
    }

    private fun getNameFromWifi(displayResult: String): String {
        val start = displayResult.indexOf("WIFI:S:")
        // For "WIFI:S:Home;T:WPA;" start is 0 and end is 11, so substring(7, 11) yields "Home". A
        // missing marker, or no ";" after it, gives an empty string.
        val end = displayResult.indexOf(";", start)
        return if (start in 0 until end && end < displayResult.length) {
            displayResult.substring(start + 7, end)
        } else {
            ""
        }
    }

    private fun parsedResultTypToDescription(
        type: ParsedResultType,
        context: Context,
        displayResult: String
    ): String {
        // The context is only needed for the resource lookups. WIFI and URI labels come from the
        // text itself, and any type not listed shows the raw text.
        val description = when (type) {
            ParsedResultType.WECHAT -> context.getString(R.string.wechat)
            ParsedResultType.ALIPAY -> context.getString(R.string.ali)
            ParsedResultType.TAOBAO -> context.getString(R.string.taobao)
            ParsedResultType.DOUYIN -> context.getString(R.string.tiktok)
            ParsedResultType.MEITUAN -> context.getString(R.string.meituan)
            ParsedResultType.JINGDONG -> context.getString(R.string.jingdong)
            ParsedResultType.PINDUODUO -> context.getString(R.string.pinduoduo)
            ParsedResultType.UNIONPAY -> context.getString(R.string.wallet)
            ParsedResultType.QQ -> context.getString(R.string.qq)
            ParsedResultType.WIFI -> getNameFromWifi(displayResult)
            ParsedResultType.URI -> getDomainFromURI(displayResult)
            ParsedResultType.INSECURITY -> context.getString(R.string.evil_class_seven)
            ParsedResultType.UPI -> context.getString(R.string.payment)
            ParsedResultType.EMAIL_ADDRESS -> context.getString(R.string.email)
            ParsedResultType.SMS -> context.getString(R.string.sms)
            ParsedResultType.TEL -> context.getString(R.string.tel)
            ParsedResultType.CALENDAR -> context.getString(R.string.calendar)
            ParsedResultType.GEO -> context.getString(R.string.geo)
            ParsedResultType.FIDO -> context.getString(R.string.fido)
            else -> displayResult
        }
        return adjustDisplayResult(description)
    }

    /**
     * Open so that subclasses can supply their own label.
     */
    open fun getDescription(context: Context): String {
        return parsedResultTypToDescription(type, context, this.displayResult)
    }

    /**
     * Width and height print as null when there is no image.
     */
    override fun toString(): String {
        return StringBuilder("type:").append(this.type).append(", displayResult:")
            .append(this.displayResult).append(", width:").append(this.parsedImg?.width)
            .append(", height:").append(this.parsedImg?.height).toString()
    }

    companion object {

        private const val TAG = "ParseData"
    }
}
