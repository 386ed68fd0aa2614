/*
 * On view binding, stores the vision update size view and button on the fragment, wires the button
 * to ActionClickListener with type 1, and then applies the saved visionState again.
 */
package com.oplus.rensalia.settings

import android.view.View
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.rensalia.settings.common.CustomCOUIPreference

class OfflineLargeModelVisionGroupUpdateViewBinder(
    val fragment: OfflineLargeModelFragment
) : CustomCOUIPreference.OnBindViewCallback {
    override fun onBindView(view: View?) {
        // A null view leaves both fields null, so no click listener is set.
        fragment.visionUpdateView = view?.findViewById(R.id.model_update_size)
        fragment.visionUpdateButton = view?.findViewById(R.id.btn_update)
        fragment.visionUpdateButton?.setOnClickListener(ActionClickListener(fragment, 1))
        // This runs after the fields are assigned, so the state is applied once the new views are
        // in place.
        fragment.updateVisionState(fragment.visionState)
        AppLogger.i(
            "OfflineLargeModelFragment",
            "init success VisionGroupUpdateView"
        )
    }
}
