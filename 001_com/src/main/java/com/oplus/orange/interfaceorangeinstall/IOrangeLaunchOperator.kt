/*
 * Declares launching a resource by id, either normally or at one given version, with a nullable
 * ResInstance result.
 */
package com.oplus.orange.interfaceorangeinstall

import com.oplus.rensalia.orange.data.ResInstance

interface IOrangeLaunchOperator {

    fun launch(id: String, autoDeleteZip: Boolean): ResInstance?

    //只加载特定版本号的资源
    fun launchFromHistory(id: String, version: Int): ResInstance?
}
