package com.oplus.rensalia.base.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;

/**
 * AI unit module file locker of read & write locker.
 */
public class AIFileLock implements Closeable {
    private final FileChannel mChannel;
    private FileLock mLock;

    /**
     * wrapper a locker with file input stream.
     *
     * @param in file input stream of data `in` file
     */
    public AIFileLock(FileInputStream in) {
        // The lock is taken at once. An IOException is swallowed, leaving mLock null, but close()
        // still closes the channel.
        this.mChannel = in.getChannel();
        try {
            rLock();
        } catch (IOException ignore) {
            // no handle here.
        }
    }

    /**
     * wrapper a locker with file output stream.
     *
     * @param out file output stream of data `out` file
     */
    public AIFileLock(FileOutputStream out) {
        this.mChannel = out.getChannel();
        try {
            wLock();
        } catch (IOException ignore) {
            // no handle here.
        }
    }

    /**
     * wrapper a locker with file channel.
     *
     * @param channel file channel with operation of input or output stream
     */
    public AIFileLock(FileChannel channel) {
        this.mChannel = channel;
    }

    @Override
    public void close() throws IOException {
        release();
    }

    /**
     * try acquire reader lock of file channel,and
     * if file channel is in busy, it waiting for a while.
     *
     * @throws IOException if mChannel have `I/O error occurs`
     */
    public void rLock() throws IOException {
        if (mChannel == null) {
            return;
        }
        while (true) {
            try {
                // Shared lock over the whole file. OverlappingFileLockException, raised when this
                // process already holds an overlapping lock, is retried at once, so the loop keeps
                // running until that lock is freed.
                if ((mLock = mChannel.lock(0L, Long.MAX_VALUE, true)) != null) {
                    break;
                }
            } catch (OverlappingFileLockException | NonWritableChannelException ignore) {
            }
        }
    }

    /**
     * release file lock of mLocker, and item channel of mChannel.
     *
     * @throws IOException if close of lock and channel have `I/O error occurs`
     */
    public void release() throws IOException {
        if (mLock != null) {
            // The lock is released before the channel is closed. Closing a channel taken from a
            // stream also closes that stream.
            mLock.release();
        }
        if (mChannel != null) {
            mChannel.close();
        }
    }

    /**
     * try acquire writer lock of file channel,and
     * if file channel is in busy, it waiting for a while.
     *
     * @throws IOException if mChannel have `I/O error occurs`
     */
    public void wLock() throws IOException {
        if (mChannel == null) {
            return;
        }
        while (true) {
            try {
                // Exclusive lock over the whole file, with the same immediate retry as rLock.
                if ((mLock = mChannel.lock()) != null) {
                    break;
                }
            } catch (OverlappingFileLockException | NonWritableChannelException ignore) {
            }
        }
    }
}
