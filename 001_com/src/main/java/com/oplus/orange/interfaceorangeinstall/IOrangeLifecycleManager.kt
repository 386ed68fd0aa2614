/*
 * Declares a single teardown call, destroy, keyed by resource id.
 */
package com.oplus.orange.interfaceorangeinstall

internal interface IOrangeLifecycleManager {

    //释放资源
    fun destroy(id:String)
}
