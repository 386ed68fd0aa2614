/*
 * Requests validated, unrestricted, trusted internet networks on any of a set of transport types,
 * and passes each callback to one listener along with the callback's name. The same constructor
 * argument serves as both listener and publisher. That lets checkNetworkState report each watched
 * type and then publish one summary event. It rescans all networks on every call and keeps no
 * state between calls.
 */
package com.oplus.rensalia.dratelin.publisher.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.data.event.NetworkType
import com.oplus.rensalia.dratelin.publisher.NetworkPublisher
import dratelin.event.NetworkDataEvent

class MultiNetworkCallback(
    private val context: Context,
    networks: HashSet<NetworkType>,
    listener: NetworkPublisher?
) : ConnectivityManager.NetworkCallback() {

  private val networks: Set<NetworkType> = networks

  /**
   * This is the same object as publisher, used through its NetworkChangeListener side.
   * NetworkPublisher must implement that interface for this assignment to compile.
   */
  private val listener: NetworkChangeListener? = listener

  private val publisher: NetworkPublisher? = listener

  val tag = "MultiNetworkDispatcher$$networks"

  val connectManager by lazy { context.getSystemService(ConnectivityManager::class.java) as ConnectivityManager }

  fun buildRequest(): NetworkRequest {
    val requestBuilder = NetworkRequest.Builder()
    // Transports added to one request are alternatives, so a network on any watched transport
    // matches. UNKNOWN has no transport and is skipped. If only UNKNOWN is watched, the request
    // names no transport at all.
    networks.forEach {
      if (it != NetworkType.UNKNOWN) {
        requestBuilder.addTransportType(NetworkType.getTransportType(it))
      }
    }
    return requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .build()
  }

  /**
   * Reports each watched type as changed while a validated internet network of it exists, and as
   * lost otherwise, then the whole state as one NetworkDataEvent.
   */
  fun checkNetworkState() {
    val present = hashSetOf<NetworkType>()
    connectManager.allNetworks.forEach { network ->
      val nc = connectManager.getNetworkCapabilities(network) ?: return@forEach
      if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
        networks.filter { it != NetworkType.UNKNOWN && nc.hasTransport(NetworkType.getTransportType(it)) }
            .forEach { present.add(it) }
      }
    }
    LogUtil.info(tag, "checkNetworkState present=$present")
    // Example: watching WIFI and CELLULAR with only a validated Wi-Fi network up gives present
    // {WIFI}. WIFI is then reported changed and CELLULAR lost, and the event has available set to
    // true.
    networks.forEach {
      // UNKNOWN is never added to present, so a watched UNKNOWN is always reported lost.
      if (it in present) listener?.onNetworkChanged(it) else listener?.onNetworkLost(it)
    }
    publisher?.publishEvent(NetworkDataEvent().apply {
      available = present.isNotEmpty()
      networkTypes = present
    })
  }

  override fun onAvailable(network: Network) {
    super.onAvailable(network)
    listener?.onNetworkEvent("onAvailable", network)
  }

  override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
    super.onCapabilitiesChanged(network, networkCapabilities)
    listener?.onNetworkEvent("onCapabilitiesChanged", network)
  }

  override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
    super.onLinkPropertiesChanged(network, linkProperties)
    listener?.onNetworkEvent("onLinkPropertiesChanged", network)
  }

  override fun onLost(network: Network) {
    super.onLost(network)
    listener?.onNetworkEvent("onLost", network)
  }
}
