/*
 * Gson model mapping the oap_process array to process names and their oap_list strings.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OapProcessConfig(
    @SerializedName("oap_process")
    val oapProcessList: List<OapProcessItem>?
) {
    /**
     * oapProcessList and processName may be null when absent from the JSON.
     */
    @Keep
    data class OapProcessItem(

        @SerializedName("process")
        val processName: String?,
        @SerializedName("oap_list")
        val oapList: List<String> = emptyList()
    )
}
