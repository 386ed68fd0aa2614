/*
 * Receives per-type change and loss reports, and raw callback events named by string, from the
 * network callbacks.
 */
package com.oplus.rensalia.dratelin.publisher.network

import android.net.Network
import com.oplus.rensalia.dratelin.data.event.NetworkType

interface NetworkChangeListener {

  companion object Companion

  fun onNetworkChanged(networkType: NetworkType)

  fun onNetworkLost(networkType: NetworkType)

  fun onNetworkEvent(event: String, network: Network)
}
