/*
 * On view binding, stores the multimodal update size view and button on the fragment, wires the
 * button to MllmDownloadClickListener, and then applies the saved multimodalState again.
 */
package com.oplus.rensalia.settings

import android.view.View
import com.oplus.ai.settingsui.R
import com.oplus.rensalia.settings.common.CustomCOUIPreference
import com.oplus.ai.ui.base.util.AppLogger

class OfflineLargeModelUpdateViewBinder(
    val fragment: OfflineLargeModelFragment
) : CustomCOUIPreference.OnBindViewCallback {
    override fun onBindView(view: View?) {
        // A null view leaves both fields null, so no click listener is set.
        fragment.multimodalUpdateView = view?.findViewById(R.id.model_update_size)
        fragment.multimodalUpdateButton = view?.findViewById(R.id.btn_update)
        fragment.multimodalUpdateButton?.setOnClickListener(MllmDownloadClickListener(fragment))
        // This runs after the fields are assigned, so the state is applied once the new views are
        // in place.
        fragment.updateMultimodalState(fragment.multimodalState)
        AppLogger.i(
            "OfflineLargeModelFragment",
            "init success MultiGroupUpdateView"
        )
    }
}
