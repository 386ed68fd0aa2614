/*
 * Numeric ids of the two update channels, compared with the config channel id.
 */
package com.oplus.rensalia.update.helper.data

enum class UpdateChannelID  constructor(val id: Int) {
    MDP(0),
    ACDP(1);
}
