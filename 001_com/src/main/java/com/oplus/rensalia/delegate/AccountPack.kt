/*
 * Pack with an empty Bundle whose account values live in fields.
 */
package com.oplus.rensalia.delegate

import android.os.Bundle

data class AccountPack(val token: String, val ssoid: String, val deviceId: String) : Pack(Bundle())
