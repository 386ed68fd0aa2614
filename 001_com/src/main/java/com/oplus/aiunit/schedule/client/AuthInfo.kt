/*
 * Holds an immutable name, uid, style and status flag, compared by value.
 */
package com.oplus.aiunit.schedule.client

data class AuthInfo(
    val name: String,
    val uid: Int,
    val style: String,
    val status: Boolean
) {
    companion object
}
