package com.oplus.rensalia.base.thread

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // not the program's start
class AIHandlerThreadTest {

    @Test
    fun postedWorkRunsOnTheDefaultThread() {
        val threadName = CompletableFuture<String>()
        AIHandlerThread.handler.post { threadName.complete(Thread.currentThread().name) }
        assertEquals("AI-default", threadName.get(10, TimeUnit.SECONDS))
    }
}
