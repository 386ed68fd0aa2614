/*
 * Fire-and-forget launchers on AIScope that run a block on the IO or main dispatcher, with
 * failures only logged.
 */
package com.oplus.ai.ui.base.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun runOnIO(block: suspend () -> Unit) {
    AIScope.launch(Dispatchers.IO) {
        block()
    }
}

fun runOnMain(block: suspend () -> Unit) {
    AIScope.launch(Dispatchers.Main) {
        block()
    }
}
