/*
 * Base for the settings screens: on creation it makes the status bar transparent through a helper,
 * and it turns the home and cancel menu items into back navigation.
 */
package com.oplus.rensalia.settings

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.rensalia.R

abstract class BaseActivity : AppCompatActivity() {

    var mToolbar: COUIToolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtil.setStatusBarTransparent(this)

        l1.a_2.a_3.a.a(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both items are handled here and reported as true; any other item goes to the
            // superclass.
            android.R.id.home, R.id.cancel_action -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
