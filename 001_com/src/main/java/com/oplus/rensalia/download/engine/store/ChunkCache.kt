/*
 * Mutable per-chunk state: byte range, write position and chunk-file index.
 */
package com.oplus.rensalia.download.engine.store

import androidx.annotation.Keep

@Keep
class ChunkCache {
    var start = 0L
    var end = 0L
    var pos = 0L
    var index = 0
}
