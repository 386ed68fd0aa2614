/*
 * Enumerates install lifecycle states, each with an integer id: positive ids mark a reached step,
 * negative ids a failure. The SerializedName annotations make Gson read and write each state as
 * its id string.
 */
package com.oplus.orange.core.config

import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic

enum class InstallState constructor(val id: Int) {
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

    @SerializedName("-5")
    LAUNCH_FAILED(-5);

    companion object {
        @JvmStatic
        fun find(id: Int?): InstallState {
            for (state in values()) {
                if (id == state.id) {
                    return state
                }
            }
            return UNKNOWN
        }
    }
}
