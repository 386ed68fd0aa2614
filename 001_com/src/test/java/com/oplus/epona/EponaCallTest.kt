package com.oplus.epona

import android.os.Bundle
import com.oplus.epona.internal.EponaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // not the program's start
class EponaCallTest {

    @Test
    fun callReachesItsRegisteredComponentAndAnUnknownOneGetsAnError() {
        Robolectric.setupContentProvider(EponaProvider::class.java)
        Epona.register(object : ComponentHandler {
            override fun getName() = "echo"
            override fun call(request: Request): Response =
                Response(Response.CODE_SUCCESS, "", Bundle().apply {
                    putString("reply", request.actionName + ":" + request.bundle.getString("arg"))
                })
        })

        val answer = Epona.newCall(Request("echo", "say", Bundle().apply { putString("arg", "hi") })).execute()
        assertTrue(answer.isSuccessful)
        assertEquals("say:hi", answer.bundle.getString("reply"))

        val unknown = Epona.newCall(Request("nobody", "say", Bundle())).execute()
        assertFalse(unknown.isSuccessful)
    }
}
