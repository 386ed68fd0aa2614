/*
 * Client for the OCS API, built on OplusApi with a shared companion Api descriptor that pairs an
 * OcsClientBuilder with a client key. The two public methods delegate to the base class's cache
 * and key-release calls.
 */
package ocs.client

import android.content.Context
import com.oplus.ocs.base.common.api.Api
import com.oplus.ocs.base.common.api.OplusApi
import com.oplus.ocs.base.internal.ClientSettings

/**
 * Description: OCS接口客户端
 */

class OcsClient(context: Context) : OplusApi<Api.ApiOptions.NoOptions, OcsClient>(
    context,
    clientApi,
    null,
    ClientSettings(context.packageName, 210, ArrayList()),
    true
) {
    fun addToCache() {
        addThis2Cache()
    }

    fun releaseClient(){
        releaseClientKey()
}
    companion object {
        val clientApi = Api<Api.ApiOptions.NoOptions>("OcsClient.API", OcsClientBuilder(), Api.ClientKey<OcsClient>())
    }
}
