/*
 * Base activity for the app's screens. On creation it locks orientation on foldable devices and
 * applies theme overlays unless a subclass opts out. It maps the toolbar home button to back
 * navigation. It also offers an insets listener, which a subclass must call, that pads the decor
 * view for the system bars.
 */
package com.oplus.rensalia.base.component

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.ai.ui.base.util.ScreenUtils
import theme.ThemeOverlay

abstract class BaseActivity : AppCompatActivity() {
  var mToolbar: COUIToolbar? = null

  fun addWindowInsetsListener() {
    val decorView: View = window.decorView
    ViewCompat.setOnApplyWindowInsetsListener(decorView) { v: View, insets: WindowInsetsCompat ->
      // Pad the content so it is not drawn under the system bars
      val systemBars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      // Top padding stays 0; only the sides and bottom take the system bar sizes.
      v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)

      // The insets are returned unconsumed, so child views still receive them.
      insets
    }
    // Requests an insets pass, so the listener runs without waiting for a layout change.
    ViewCompat.requestApplyInsets(decorView)
  }

  open fun isApplyThemeOverlays(): Boolean {
    return true
  }

  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // onCreate already runs on the UI thread, so runOnUiThread runs this at once rather than
    // posting it.
    runOnUiThread { setScreenOrientation() }
    if (isApplyThemeOverlays()) {
      ThemeOverlay.getInstance().applyThemeOverlays(this)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      onBackPressed()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  fun setScreenOrientation() {
    // Devices without the fold feature keep their manifest orientation. Unfolded devices follow
    // the user, and folded ones are held in portrait.
    if (ScreenUtils.isFoldFeature(this)) {
      requestedOrientation = if (ScreenUtils.isUnFold(this)) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

}
