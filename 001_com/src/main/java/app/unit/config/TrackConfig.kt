package app.unit.config

import com.google.gson.annotations.SerializedName

/**
 * DCS track config, read from "dcs_track_config". An absent sub-config leaves that event on its
 * defaults in DcsTrackManager.
 */
data class TrackConfig(
    @SerializedName("unit_storage_config") val unitStorageConfig: UnitStorageConfig? = null,
    @SerializedName("proc_error_config") val procErrorConfig: EventSampleConfig? = null,
    @SerializedName("unit_running_duration_config") val unitRunningDurationConfig: UnitRunningDurationConfig? = null,
    @SerializedName("caller_bind_config") val callerBindConfig: EventSampleConfig? = null,
    @SerializedName("unit_proc_high_config") val unitProcHighConfig: UnitProcHighConfig? = null,
    @SerializedName("app_running_config") val appRunningConfig: EventSampleConfig? = null,
    @SerializedName("unit_infer_flow_config") val unitInferFlowConfig: UnitInferFlowConfig? = null,
    @SerializedName("unit_file_download_config") val unitFileDownloadConfig: UnitFileDownloadConfig? = null,
    @SerializedName("unit_config_fetch_config") val unitConfigFetchConfig: UnitConfigFetchConfig? = null,
    @SerializedName("auto_update_switch_config") val autoUpdateSwitchConfig: EventSampleConfig? = null,
    @SerializedName("unit_check_config") val unitCheckConfig: EventSampleConfig? = null,
    @SerializedName("unit_config_upgrade_config") val unitConfigUpgradeConfig: UnitConfigUpgradeConfig? = null,
    @SerializedName("unit_load_config") val unitLoadConfig: UnitLoadConfig? = null,
    @SerializedName("app_launch_config") val appLaunchConfig: EventSampleConfig? = null,
    @SerializedName("fw_init_config") val fwInitConfig: EventSampleConfig? = null,
    @SerializedName("black_list_callers") val blackListCallers: List<String>? = null
)

/**
 * Switch and sampling for an event without its own config class; the caller supplies the
 * defaults when a key is absent.
 */
data class EventSampleConfig(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("sample_rate") val sampleRate: Int? = null,
    @SerializedName("sample_mode") val sampleMode: Int? = null
)
