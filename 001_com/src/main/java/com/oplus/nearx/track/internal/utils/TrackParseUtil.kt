/*
 * Builds the JSON headers that accompany tracked events, from one shared map of device and app
 * fields collected once when the object is first used. buildTrackEventJson and packBalanceHead
 * each copy that map into a fresh JSONObject, then use a Long bit mask to blank, remove or
 * override single fields and add per-app values from ContextManager. fillBaseInfo writes a smaller
 * set of the same fields into a caller's object, using the same bit test through selectByBit. The
 * three methods assign different bit positions to the same field names, so a mask built for one
 * method cannot be reused for another.
 */
package com.oplus.nearx.track.internal.utils

import android.os.Build
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.common.BrandRegions
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import org.json.JSONObject

object TrackParseUtil {

    /**
     * Filled only by the init block and read as the starting point of every header; the builders
     * copy it before changing anything, so per-call blanking never alters this map.
     */
    val commonHeadParams = HashMap<String, Any>()

    /**
     * Runs once, on first access to TrackParseUtil, so every value here is a snapshot taken at
     * that moment; later changes to region, operator or app version are not picked up.
     */
    init {
        val context = AppContextProvider.getContext()
        commonHeadParams["\$client_id"] = ""
        commonHeadParams["\$client_type"] = if (PhoneMsgUtil.reserved.isNullOrEmpty()) {
            1
        } else if (PhoneMsgUtil.reserved == "") {
            0
        } else {
            1
        }
        commonHeadParams["\$ouid"] = PhoneMsgUtil.multiDeviceSn2
        commonHeadParams["\$duid"] = PhoneMsgUtil.appUuid2
        val brandId = BrandUtils.getBrandId()

        // Brand ids 1 to 3 map to the BrandRegions constants; any other id falls back to the
        // platform's Build.BRAND string.
        val brand = when (brandId) {
            1 -> BrandRegions.FIRST_BRAND
            2 -> BrandRegions.SECOND_BRAND
            3 -> BrandRegions.THIRD_BRAND
            else -> Build.BRAND
        }
        commonHeadParams["\$brand"] = brand
        commonHeadParams["\$model"] = PhoneMsgUtil.model
        commonHeadParams["\$platform"] = PhoneMsgUtil.hardwarePlatform
        commonHeadParams["\$os_version"] = PhoneMsgUtil.osVersion2
        commonHeadParams["\$rom_version"] = PhoneMsgUtil.displayId
        commonHeadParams["\$android_version"] = PhoneMsgUtil.osVersion
        commonHeadParams["\$sdk_package_name"] = "track"
        commonHeadParams["\$sdk_version"] = 3042701

        // 运营商名称未加载时先加载
        if (PhoneMsgUtil.networkOperatorName == null) {
            PhoneMsgUtil.loadOperatorInfo()
        }
        // The operator name is loaded on demand only when it is still null, so an empty name
        // becomes "" and is classified as unknown below.
        val operatorName = PhoneMsgUtil.networkOperatorName ?: ""
        m1.n { operatorName }
        // The name is lower-cased before matching, so "CMCC" becomes "cmcc" and gives 0; anything
        // unlisted gives 99, which triggers the SIM code lookup.
        var carrier = when (operatorName.toLowerCase()) {
            "china mobile", "中国移动", "chinamobile", "cmcc" -> 0
            "china unicom", "中国联通", "chinaunicom" -> 1
            "china net", "中国电信", "chinanet", "chn-ct" -> 2
            else -> 99
        }
        // 名称无法识别时按SIM运营商代码判断
        if (carrier == 99) {
            if (PhoneMsgUtil.simOperator == null) {
                PhoneMsgUtil.loadOperatorInfo()
            }
            val simOperator = PhoneMsgUtil.simOperator ?: ""
            m1.n { simOperator }
            // The SIM operator code maps onto the same 0, 1 and 2 groups as the names; an unlisted
            // or empty code leaves carrier at 99.
            carrier = when (simOperator) {
                "46000", "46002", "46004", "46007", "46008" -> 0
                "46001", "46006", "46009" -> 1
                "46003", "46005", "46011" -> 2
                else -> 99
            }
        }
        commonHeadParams["\$carrier"] = carrier
        commonHeadParams["\$region"] = AppContextProvider.getRegion()
        commonHeadParams["\$region_mark"] = PhoneMsgUtil.romVersion
        commonHeadParams["\$multi_user_id"] = PhoneMsgUtil.multiDeviceSnLazy.value
        commonHeadParams["\$app_uuid"] = PhoneMsgUtil.appUuidLazy.value
        commonHeadParams["\$app_package"] = context.packageName
        commonHeadParams["\$app_version"] = PhoneMsgUtil.versionName
        commonHeadParams["\$region_code"] = PhoneMsgUtil.romVersionFallback
        commonHeadParams["\$app_version_code"] = PhoneMsgUtil.versionCode.toString()

    }

    /*
     * 构建事件包
     */
    fun buildTrackEventJson(eventData: TrackBean, appId: Long): JSONObject {
        // Remains null unless the config callback has run before the reads below; in that case
        // channel is put as null and custom_head stays an empty object.
        var CloudConfig: AppConfig? = null
        ContextManager.getTrackApiConfig(appId) { config ->
            CloudConfig = config
        }
        val ja = JSONObject()
        val switch = eventData.head_switch
        try {
            // Copying the shared map means that blanking keys affects only this event's header.
            val head = JSONObject(commonHeadParams)
            // client_id is kept only for track_type 1 with bit 0 clear; every other case blanks
            // it. For example, with switch 5 (bits 0 and 2 set), client_id and custom_client_id
            // become "" and client_type is kept.
            if (eventData.track_type == 1 && !isBitSet(0, switch)) {

            } else {
                head.put("\$client_id", "")
            }
            if (isBitSet(1, switch)) head.put("\$client_type", "")
            if (isBitSet(2, switch)) {
                head.put("\$custom_client_id", "")
            } else {
                head.put("\$custom_client_id", ContextManager.getTrackApi(appId).getCustomClientId())
            }
            if (isBitSet(3, switch)) head.put("\$ouid", "")
            if (isBitSet(4, switch)) head.put("\$duid", "")
            if (isBitSet(5, switch)) head.put("\$brand", "")
            if (isBitSet(6, switch)) head.put("\$model", "")
            if (isBitSet(7, switch)) head.put("\$platform", "")
            if (isBitSet(8, switch)) head.put("\$os_version", "")
            if (isBitSet(9, switch)) head.put("\$rom_version", "")
            if (isBitSet(10, switch)) head.put("\$android_version", "")
            if (isBitSet(11, switch)) head.put("\$sdk_package_name", "")
            if (isBitSet(12, switch)) head.put("\$sdk_version", "")
            if (isBitSet(13, switch)) {
                head.put("\$channel", "")
            } else {
                // The else branches fill per-app values that are not in the shared map (channel,
                // app_id, user_id and the others below); a set bit writes "" instead.
                head.put("\$channel", CloudConfig?.channel)
            }
            if (isBitSet(14, switch)) head.put("\$carrier", "")
            if (isBitSet(16, switch)) head.put("\$region", "")
            if (isBitSet(17, switch)) head.put("\$region_mark", "")
            if (isBitSet(18, switch)) head.put("\$multi_user_id", "")

            if (isBitSet(19, switch)) {
                head.put("\$app_id", "")
            } else {
                head.put("\$app_id", appId.toString())
            }

            if (isBitSet(21, switch)) head.put("\$app_uuid", "")
            if (isBitSet(23, switch)) head.put("\$app_package", "")
            if (isBitSet(24, switch)) head.put("\$app_version", "")
            if (isBitSet(25, switch)) {
                head.put("\$user_id", "")
            } else {
                head.put("\$user_id", ContextManager.getTrackApi(appId).getUserId())
            }
            if (isBitSet(26, switch)) {
                head.put("\$cloud_config_product_version", "")
            } else {
                head.put("\$cloud_config_product_version", ContextManager.getTrackApi(appId).remoteConfigManager.controlManager?.getProductConfig()?.productVersion())
            }
            // A customHead string that fails to parse is replaced by an empty object, so a bad
            // cloud value never drops the whole header.
            if (isBitSet(27, switch)) {
                head.put("\$custom_head", JSONObject())
            } else {
                var customHead: JSONObject
                try {
                    customHead = if (CloudConfig != null) {
                        JSONObject(CloudConfig!!.customHead)
                    } else {
                        JSONObject()
                    }
                } catch (e: Exception) {
                    customHead = JSONObject()
                }

                head.put("\$custom_head", customHead)
            }
            if (isBitSet(28, switch)) head.put("\$region_code", "")
            if (isBitSet(29, switch)) head.put("\$app_version_code", "")

            // Setting bit 30 forces track_type to 1 regardless of the event's own value.
            if (isBitSet(30, switch)) {
                head.put("\$track_type", 1)
            } else {
                head.put("\$track_type", eventData.track_type)
            }


            if (isBitSet(31, switch)) {
                head.put("\$event_access", "")
            } else {
                head.put("\$event_access", eventData.event_access)
            }

            // head and body are added to ja only after all fields succeed. If an exception is
            // thrown earlier, it is logged and the empty ja is returned.
            val body = TrackBean.toJsonObject(eventData)
            //构造事件包
            ja.put("head", head)
            ja.put("body", body)
            return ja
        } catch (e: Exception) {
            LogUtil.logger.d("TrackParseUtil", LogUtil.getStackTraceMsg(e))
        }
        return ja
    }

    /**
     * 填充基础数据
     *
     * @param switch 对应的bit位上，0表示使用实际值，1表示使用默认值
     */
    fun fillBaseInfo(appId: Long, obj: JSONObject, postTime: Long, switch: Long) {
        // Client id and client type are written only when both device identifiers are blank;
        // otherwise the caller's object keeps whatever it already had for those keys.
        if (PhoneMsgUtil.appUuid2.isBlank() && PhoneMsgUtil.multiDeviceSn2.isBlank()) {
            val api = ContextManager.getTrackApi(appId)
            val clientId = if (!api.isClientIdEnabled()) {
                ""
            } else {
                // The stored client_id is read from shared preferences once and cached on the api
                // object, so later calls skip the preference lookup.
                if (api.clientId == null) {
                    val string = SharePreferenceHelper.getSharePreference(api.appId).getString("client_id", "")
                    if (string != null) {
                        api.clientId = string
                    }
                }
                api.clientId
            }
            // Bit 0 clear writes the real value and bit 1 set writes ""; client_type uses the
            // constant 2 here, not the value from the shared map.
            obj.put("\$client_id", selectByBit(switch, 0, clientId, ""))
            obj.put("\$client_type", selectByBit(switch, 1, 2, ""))
        }
        obj.put("\$custom_client_id", selectByBit(switch, 2, ContextManager.getTrackApi(appId).getCustomClientId(), ""))
        obj.put("\$ouid", selectByBit(switch, 3, PhoneMsgUtil.multiDeviceSn2, ""))
        obj.put("\$duid", selectByBit(switch, 4, PhoneMsgUtil.appUuid2, ""))
        obj.put("\$access", selectByBit(switch, 15, NetworkUtil.getNetworkType(AppContextProvider.getContext()), ""))
        obj.put("\$region", selectByBit(switch, 16, AppContextProvider.getRegion(), ""))
        // When bit 20 is set, the fallback is 0L rather than "", so the Number cast always
        // succeeds and post_time stays numeric.
        obj.put("\$post_time", (selectByBit(switch, 20, postTime, 0L) as Number).toLong())

        obj.put("\$user_id", selectByBit(switch, 25, ContextManager.getTrackApi(appId).getUserId(), ""))
    }

    fun isBitSet(index: Int, `in`: Long): Boolean {
        // Shifts the mask right so the wanted bit lands in position 0 and then masks it. For
        // example, index 3 with in = 8 gives 8 shr 3 = 1, which returns true. Kotlin uses only the
        // low six bits of the shift count, so index 64 tests bit 0.
        return 1L and (`in` shr index) != 0L
    }

    fun selectByBit(switch: Long, bit: Int, onBit0: Any?, onBit1: Any?): Any? {
        // Uses the same bit test as isBitSet, so a clear bit returns the real value and a set bit
        // returns the fallback.
        return if (1L and (switch shr bit) == 0L) {//bit位为0
            onBit0
        } else {
            onBit1
        }
    }

    /*
     *   构建公共头
     */
    fun packBalanceHead(appId: Long, switch: Long): JSONObject {
        // Unlike buildTrackEventJson, a set bit puts null here; org.json removes the key on a null
        // put, so suppressed fields are absent rather than empty.
        val head = JSONObject(commonHeadParams)
        // The header is adjusted only inside this callback; if the callback has not run by the
        // return, the result is the plain copy of the shared map.
        ContextManager.getTrackApiConfig(appId) { config ->
            val CloudConfig = config
            var postTime = 0L
            // postTime stays 0 unless the NTP callback has already run when post_time is written
            // at bit 12.
            NtpHelper.getTime { ntpTime, uptime ->
                postTime = ntpTime
            }
            val context = AppContextProvider.getContext()

            val json = commonHeadParams
            if (isBitSet(0, switch)) head.put("\$client_id", null)
            if (isBitSet(1, switch)) head.put("\$client_type", null)
            if (isBitSet(2, switch)) {
                head.put("\$custom_client_id", null)
            } else {
                head.put("\$custom_client_id", ContextManager.getTrackApi(appId).getCustomClientId())
            }
            // In this layout bit 3 controls duid and bit 16 controls ouid, the reverse of their
            // positions in buildTrackEventJson.
            if (isBitSet(3, switch)) {
                head.put("\$duid", null)
            } else {
                head.put("\$duid", PhoneMsgUtil.appUuid2)
            }
            if (isBitSet(4, switch)) head.put("\$brand", null)
            if (isBitSet(5, switch)) head.put("\$model", null)
            if (isBitSet(6, switch)) head.put("\$platform", null)
            if (isBitSet(7, switch)) head.put("\$os_version", null)
            if (isBitSet(8, switch)) head.put("\$rom_version", null)
            if (isBitSet(9, switch)) head.put("\$android_version", null)
            if (isBitSet(10, switch)) head.put("\$sdk_version", null)

            if (isBitSet(11, switch)) {
                head.put("\$app_id", null)
            } else {
                head.put("\$app_id", appId.toString())
            }

            if (isBitSet(12, switch)) {
                head.put("\$post_time", null)
            } else {
                head.put("\$post_time", postTime)
            }

            if (isBitSet(13, switch)) head.put("\$app_package", null)
            if (isBitSet(14, switch)) head.put("\$app_version", null)
            if (isBitSet(15, switch)) head.put("\$region_code", null)
            if (isBitSet(16, switch)) head.put("\$ouid", null)
            if (isBitSet(17, switch)) head.put("\$sdk_package_name", null)
            if (isBitSet(18, switch)) {
                head.put("\$channel", null)
            } else {
                head.put("\$channel", CloudConfig?.channel)
            }
            if (isBitSet(19, switch)) head.put("\$carrier", null)
            if (isBitSet(20, switch)) {
                head.put("\$access", null)
            } else {
                head.put("\$access", NetworkUtil.getNetworkType(context))
            }
            if (isBitSet(21, switch)) head.put("\$region", null)
            if (isBitSet(22, switch)) head.put("\$region_mark", null)
            if (isBitSet(23, switch)) head.put("\$multi_user_id", null)
            if (isBitSet(24, switch)) head.put("\$app_uuid", null)
            if (isBitSet(25, switch)) {
                head.put("\$app_name", null)
            } else {
                head.put("\$app_name", PhoneMsgUtil.label)
            }

            if (isBitSet(26, switch)) {
                head.put("\$user_id", null)
            } else {
                head.put("\$user_id", ContextManager.getTrackApi(appId).getUserId())
            }
            if (isBitSet(27, switch)) {
                head.put("\$cloud_config_product_version", null)
            } else {
                head.put("\$cloud_config_product_version", ContextManager.getTrackApi(appId).remoteConfigManager.controlManager?.getProductConfig()?.productVersion())
            }
            if (isBitSet(28, switch)) head.put("\$app_version_code", null)
        }

        // The returned object is always a copy, so callers may modify it without affecting later
        // headers.
        return head
    }
}
