/*
 * Launches the scan plugin through the host's loader and runs a frame holding a freshly drawn QR
 * code of a known URL, then checks that the plugin's JSON result decodes that URL. One test
 * decodes inside a given rect (run type 2); the other lets the plugin find the code itself first
 * (run type 0). Each test launches its own plugin, and stopKoin after each test keeps one test's
 * Koin context out of the next.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.aiunit.plugin.scan

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.data.IBitmap
import com.oplus.aiunit.plugin.launchPlugin
import com.oplus.rensalia.open.framework.IAIPlugin
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanPluginTest {
    @After
    fun tearDown() = stopKoin()

    /** Launches the plugin as the host's loader does and runs a frame with a QR code and [params]; answers its result. */
    private fun process(vararg params: Pair<String, Any>): JSONObject {
        // The installer unpacks the package's native libraries beside it; their stand-ins are shadows.
        val plugin = launchPlugin("scan", 1, "scan.apk") { dir ->
            File(dir, "lib").mkdirs()
            listOf("detect", "decode").forEach { File(dir, "lib/libscan_engine_$it.so").createNewFile() }
        } as IAIPlugin

        // QRCodeWriter answers a 200x200 BitMatrix; each true cell is painted black and each false
        // one white, one cell per pixel, so the bitmap is exactly that code.
        val matrix = QRCodeWriter().encode("https://www.oplus.com", BarcodeFormat.QR_CODE, 200, 200)
        val qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val fp = FramePackage().apply {
            // The bitmap reaches the plugin only through this binder stub, whose getBitmap answers
            // the same qr object on every call.
            setParam("custom::bitmap_binder", object : IBitmap.Stub() { override fun getBitmap() = qr })
            params.forEach { (key, value) -> setParam(key, value) }
        }
        // The test takes a return of 0 as success; only then is package::json_result read as JSON.
        assertEquals(0, plugin.process(fp))
        return JSONObject(fp.getParamStr("package::json_result"))
    }

    @Test
    fun hostLaunchesPluginWhichDecodesQrCode() {
        // Right and bottom at 200, the bitmap's size, give a rect reaching its far edges; left and
        // top are not set here.
        val result = process(
            "custom::scan_run_type" to 2,
            "custom::code_format" to 1,
            "custom::rect_right" to 200,
            "custom::rect_bottom" to 200,
        )
        val decoded = result.getJSONArray("decodeResult").getJSONObject(0)
        assertEquals("https://www.oplus.com", decoded.getString("mShowResult"))
    }

    @Test
    fun pluginFindsTheQrCodeInTheFrameAndDecodesIt() {
        // Run type 0: the merge engine detects the code areas, then decodes each.
        val result = process("custom::scan_run_type" to 0)
        // Detection reports codeFormat 1 for the code, the same number the first test passes as
        // custom::code_format.
        assertEquals(1, result.getJSONArray("detectResult").getJSONObject(0).getInt("codeFormat"))
        assertEquals("https://www.oplus.com", result.getJSONArray("decodeResult").getJSONObject(0).getString("mShowResult"))
    }
}
