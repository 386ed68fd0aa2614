package com.oplus.rensalia.base.utils

import java.io.Closeable
import java.io.FileInputStream
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * Holds the channel of a file stream and the lock the caller takes on it. Closing releases the
 * lock first and then closes the channel, which also closes the stream.
 */
class FileLockHolder(input: FileInputStream) : Closeable {
    val channel: FileChannel? = input.channel
    var lock: FileLock? = null

    override fun close() {
        lock?.release()
        lock = null
        channel?.close()
    }
}
