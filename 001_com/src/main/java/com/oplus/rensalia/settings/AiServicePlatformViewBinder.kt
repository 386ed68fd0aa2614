/*
 * When the custom preference view binds, this stores its status text and loading views on the
 * fragment, then queries "ai_settings" with the view model's listener.
 */
package com.oplus.rensalia.settings

import android.view.View
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.CustomCOUIPreference
import com.oplus.rensalia.settings.common.UIController

class AiServicePlatformViewBinder(val fragment: AiServicePlatformFragment) : CustomCOUIPreference.OnBindViewCallback {
    override fun onBindView(view: View?) {
        AppLogger.i("AiServicePlatformFragment", "initView")
        // A null view leaves both fragment fields null.
        fragment.statusTextView =
            view?.findViewById(R.id.checkUpdate)
        fragment.loadingView = view?.findViewById(R.id.loadingView)
        val model = fragment.viewModel
        UIController.queryByName("ai_settings", model.queryListener)
    }
}
