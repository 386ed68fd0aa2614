/*
 * Declares setters for an optional InstallListener and for a required InstallVerifier, which is
 * passed to setInterceptor.
 */
package com.oplus.orange.interfaceorangeinstall

import rensalia.orange.api.InstallListener
import rensalia.orange.api.InstallVerifier

internal interface IOrangeInstallConfig {
    fun setListener(listener: InstallListener?)

    fun setInterceptor(interceptor: InstallVerifier)
}
