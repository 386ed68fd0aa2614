/*
 * Pack with an empty Bundle that lists unit names to uninstall and to download.
 */
package com.oplus.rensalia.delegate

import android.os.Bundle

data class UpdateUnitsPack protected constructor(
    val needUninstallUnits: List<String>,
    val needDownloadUnits: List<String>
) : Pack(Bundle())
