/*
 * Carries an account's device id, token and ssoid plus login state and a result code and message;
 * @Parcelize writes only the three constructor properties into the Parcel.
 */
package com.oplus.rensalia.third.account.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class AccountInfo(
    var deviceId: String? = null,
    var token: String? = null,
    var ssoid: String? = null
) : Parcelable {
    var accountName: String? = null
    var isLogin: Boolean = false
    var userName: String? = null

    var resultCode: String? = null
    var resultMsg: String? = null
}
