/*
 * describes API call quotas using the JSON field names given by SerializedName: each item is tied
 * to an oap string and lists one detail per calling package, giving whether a limit applies, a
 * maximum call count per day and a list of period strings.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class QuotaControlConfig(
    @SerializedName("quota_config_list")
    val quotaConfigList: List<QuotaConfigItem>?
) {

    /**
     * the detail list defaults to empty, so an item built in code without details needs no null
     * check.
     */
    @Keep
    data class QuotaConfigItem(
        @SerializedName("oap")
        val oap: String?,
        @SerializedName("quota_detail_list")
        val quotaDetailList: List<QuotaDetail> = emptyList()
    )

    @Keep
    data class QuotaDetail(
        @SerializedName("calling_package_name")
        val callingPackageName: String?,
        @SerializedName("limit_enable")
        val isLimitEnable: Boolean = true,
        @SerializedName("can_call_max_count_per_day")
        val canCallMaxCountPerDay: Long = 0,
        @SerializedName("can_call_period_time_list")
        val canCallPeriodTimeList: List<String> = emptyList()
    )

    companion object {
        const val API_QUOTA_CONTROL_NAME = "api_quota_control"
    }
}
