/*
 * Supplies the key-value store that OKVRW returns for the name "common".
 */
package com.oplus.rensalia.configuration.router

import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

class CommonRWProvider : () -> KeyValueStore {
    override fun invoke(): KeyValueStore {
        return OKVRW.getRW("common");
    }
}
