/*
 * Handler contract: name is its AIDelegate key, and process may return null.
 */
package com.oplus.rensalia.delegate

import org.koin.core.component.KoinComponent

interface DelegateProcessor : KoinComponent {
    val name:String
    fun process(pack: Pack, stamp: Stamp): Pack?
}
