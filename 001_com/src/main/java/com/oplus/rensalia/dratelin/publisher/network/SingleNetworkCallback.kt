/*
 * Watches one network type through system network callbacks, logging each event and forwarding
 * capability changes and losses to a listener. Both forwarded calls report the watched type given
 * at construction, not the type read from the callback's network. Link property changes and
 * availability are only logged. Capabilities are looked up through a lazily created
 * ConnectivityManager.
 */
package com.oplus.rensalia.dratelin.publisher.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.data.event.NetworkType
import com.oplus.rensalia.dratelin.publisher.NetworkPublisher

class SingleNetworkCallback(
    private val context: Context,
    private val networkType: NetworkType,
    listener: NetworkPublisher?
) : ConnectivityManager.NetworkCallback() {

  /**
   * NetworkPublisher must implement NetworkChangeListener for this assignment to compile.
   */
  private val listener: NetworkChangeListener? = listener

  private val tag = "SingleNetworkDispatcher$$networkType"

  private val connectManager by lazy { context.getSystemService(ConnectivityManager::class.java) as ConnectivityManager }

  // Type of the given network, UNKNOWN when it has no capabilities.
  private val Network.networkType: NetworkType
    get() {
      val networkCapabilities = connectManager.getNetworkCapabilities(this) ?: return NetworkType.UNKNOWN
      return NetworkType.getNetworkType(networkCapabilities)
    }

  override fun onAvailable(network: Network) {
    super.onAvailable(network)
    LogUtil.info(tag, "onAvailable $network")
  }

  override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
    super.onCapabilitiesChanged(network, networkCapabilities)
    // internet and the local networkType only feed the log line.
    val internet = networkCapabilities?.run {
      hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } ?: false
    val networkType = NetworkType.getNetworkType(networkCapabilities)
    LogUtil.debug(tag, "onCapabilitiesChanged $network -> ($internet, $networkType)")
    // this.networkType resolves to the constructor property, not the Network extension, because
    // the receiver here is the callback itself.
    listener?.onNetworkChanged(this.networkType)
  }

  override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
    super.onLinkPropertiesChanged(network, linkProperties)
    // Capabilities and the active network are queried again only to log them; nothing is forwarded
    // to the listener here.
    val internet = isNetworkAvailable(connectManager, network)
    val currentNetworkType = network.networkType
    val activeNetwork = connectManager.activeNetwork
    val activeNetworkType = activeNetwork?.networkType
    LogUtil.info(
        tag,
        "onLinkPropertiesChanged $network -> ($internet, $currentNetworkType). activeNetwork = ($activeNetwork, $activeNetworkType)",
    )
  }

  override fun onLost(network: Network) {
    super.onLost(network)
    // For a network that is gone, the system may no longer report capabilities, in which case this
    // logs UNKNOWN.
    val networkType = network.networkType
    LogUtil.warn(tag, "onLost $network -> $networkType")
    listener?.onNetworkLost(this.networkType)
  }

  // Available means the network has internet and is validated; false on missing capabilities or errors.
  private fun isNetworkAvailable(cm: ConnectivityManager, network: Network): Boolean {
    return runCatching {
      // runCatching takes an inline lambda, so this return leaves isNetworkAvailable with false
      // directly instead of going through getOrDefault.
      val networkCapabilities = cm.getNetworkCapabilities(network) ?: return false
      val available = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      LogUtil.debug("NetworkUtil", "isNetworkAvailable available:$available")
      available
    }.onFailure {
      LogUtil.error("NetworkUtil", "isNetworkAvailable check $network err. ${it.message}")
    }.getOrDefault(false)
  }
}
