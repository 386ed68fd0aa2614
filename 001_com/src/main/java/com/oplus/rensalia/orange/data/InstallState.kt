/*
 * Lists the stages of a resource's install lifecycle, each with an integer id. Each positive id
 * from 1 to 4 has a failure state with the matching negative id, and 0 is UNKNOWN. find turns a
 * stored id back into a constant.
 */
package com.oplus.rensalia.orange.data

import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic

enum class InstallState(val id: Int) {
    /**
     * With this annotation, Gson writes and reads the id as a string such as "0", not the constant
     * name.
     */
    @SerializedName("0")
    UNKNOWN(0),
    @SerializedName("1")
    REGISTERED(1),
    @SerializedName("-1")
    REGISTER_FAILED(-1),
    @SerializedName("2")
    COPIED(2),
    @SerializedName("-2")
    COPY_FAILED(-2),
    @SerializedName("3")
    INSTALLED(3),
    @SerializedName("-3")
    INSTALL_FAILED(-3),
    @SerializedName("4")
    UNINSTALLED(4),
    @SerializedName("-4")
    UNINSTALL_FAILED(-4),
    /**
     * This failure has no positive success state paired with it.
     */
    @SerializedName("-5")
    LAUNCH_FAILED(-5);

    companion object {
        // Unmatched or null ids map to UNKNOWN
        @JvmStatic
        fun find(id: Int?): InstallState {
            // UNKNOWN needs no branch because the else case covers 0. For example, find(-3) gives
            // INSTALL_FAILED and find(5) gives UNKNOWN.
            return when (id) {
                REGISTERED.id -> REGISTERED
                REGISTER_FAILED.id -> REGISTER_FAILED
                COPIED.id -> COPIED
                COPY_FAILED.id -> COPY_FAILED
                INSTALLED.id -> INSTALLED
                INSTALL_FAILED.id -> INSTALL_FAILED
                UNINSTALLED.id -> UNINSTALLED
                UNINSTALL_FAILED.id -> UNINSTALL_FAILED
                LAUNCH_FAILED.id -> LAUNCH_FAILED
                else -> UNKNOWN
            }
        }
    }
}
