/*
 * Displays a license text bundled in the app's assets on a scrolling settings screen. onCreate
 * first wires up the toolbar and scroll view. Inside runOnIO it then reads the asset line by line
 * into a StringBuilder. Through runOnMain it puts that text into the content TextView. Any read
 * failure is only logged, so the screen shows whatever text was collected, possibly none.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.RensaLiaBaseSettingsActivity
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.garberex.appcompat.scrollview.COUIScrollView
import com.garberex.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.runOnIO
import com.oplus.ai.ui.base.util.runOnMain
import com.oplus.aisubsystem.sdk.common.tasks.impl.TaskCallbackRunnable
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class OpenSourceStatementActivity : RensaLiaBaseSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_source_statement)
        val appBarLayout = findViewById<AppBarLayout>(R.id.include_app_bar)
        val scrollView = findViewById<COUIScrollView>(R.id.scrollView)
        val toolbar = findViewById<COUIToolbar>(R.id.toolbar)
        title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Both scroll setup steps need the scroll view; if appBarLayout is null, the post is
        // skipped but nested scrolling is still enabled.
        if (scrollView != null) {
            appBarLayout?.post(TaskCallbackRunnable(appBarLayout, scrollView, 1))
            ViewCompat.setNestedScrollingEnabled(scrollView, true)
        }
        runOnIO {
            val context: Context = this@OpenSourceStatementActivity
            val openSourceStatement = StringBuilder()
            // Read the license text from assets line by line; failures are only logged
            run {
                val inputStream: InputStream
                try {
                    // If the asset cannot be opened, return@run leaves only this block, so the
                    // empty builder is still passed to the TextView below.
                    inputStream = context.resources.assets.open(FILE_NAME)
                } catch (e: IOException) {
                    AppLogger.e("FileUtil", "getFromAssets Exception: $e")
                    return@run
                }
                val inputStreamReader = InputStreamReader(inputStream, StandardCharsets.UTF_8)
                val bufferedReader = BufferedReader(inputStreamReader)
                try {
                    while (true) {
                        // readLine yields null at the end of the stream; each line gets the
                        // platform separator appended, so three lines produce text ending in one
                        // trailing separator.
                        val line = bufferedReader.readLine() ?: break
                        openSourceStatement.append(line)
                        openSourceStatement.append(System.lineSeparator())
                    }
                } catch (e: IOException) {
                    AppLogger.e("FileUtil", "getFromAssets read lines exceptions: $e")
                } finally {
                    try {
                        inputStream.close()
                        bufferedReader.close()
                        inputStreamReader.close()
                    } catch (e: Exception) {
                        AppLogger.e("FileUtil", "getFromAssets close Exception: $e")
                    }
                }
            }
            // The TextView is updated only on the main thread; the safe call skips the update if
            // the view is absent from the layout.
            runOnMain {
                findViewById<TextView>(R.id.tv_open_source_content)?.text = openSourceStatement
            }
        }
    }

    companion object {
        /**
         * Path relative to the assets root, opened through AssetManager.
         */
        private const val FILE_NAME = "written-offer-version-license.txt"
    }
}
