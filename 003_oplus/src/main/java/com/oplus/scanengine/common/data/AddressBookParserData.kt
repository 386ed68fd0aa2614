/*
 * Holds the fields of a parsed contact card as nullable strings and arrays, and registers itself
 * with the parent as an address-book result with no parsed image.
 */
package com.oplus.scanengine.common.data

import android.content.Context

class AddressBookParserData constructor(
    displayResult: String,
    val rawText: String? = null,
    val names: Array<String>? = null,
    val nicknames: Array<String>? = null,
    val pronunciation: String? = null,
    val phoneNumbers: Array<String>? = null,
    val phoneTypes: Array<String>? = null,
    val emails: Array<String>? = null,
    val emailTypes: Array<String>? = null,
    val instantMessenger: String? = null,
    val note: String? = null,
    val addresses: Array<String>? = null,
    val addressTypes: Array<String>? = null,
    val org: String? = null,
    val birthday: String? = null,
    val title: String? = null,
    val urls: Array<String>? = null,
    val geo: Array<String>? = null,
) : ParseData(ParsedResultType.ADDRESSBOOK, displayResult, null) {
    // 联系人信息的第一个号码来作为展示
    override fun getDescription(context: Context): String {
        if (phoneNumbers != null) {
            // Both a null array and an empty one give an empty string, because firstOrNull returns
            // null for an empty array and the elvis turns that into "".
            return phoneNumbers!!.firstOrNull() ?: ""
        }
        return ""
    }
}
