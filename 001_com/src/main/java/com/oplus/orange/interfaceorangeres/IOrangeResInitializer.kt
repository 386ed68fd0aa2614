/*
 * Declares initialization from a resource directory and an optional config-list path, with a
 * CountDownLatch passed in.
 */
package com.oplus.orange.interfaceorangeres

import java.util.concurrent.CountDownLatch

internal interface IOrangeResInitializer {

    fun initConfiguration(orangeResDirPath: String, orangeResConfigListPath: String? = null, forceOverwrite: Boolean = false, initLatch: CountDownLatch)

}
