/*
 * Works out which tracking types are enabled, as OR-ed bit flags. Each trackTypes entry has a bit
 * value and, for system-controlled types, a settings key. getSystemTrackTypeDecimalRealTime reads
 * Global, then System settings, on every call. The user bits come from shared preferences, and
 * getUserHasInitDecimal caches its value in userTrackTypeDecimal. padTrackType left-pads to
 * maxFigures, and isOsVersion11_3 checks the OS version once by reflection.
 */
package com.oplus.nearx.track.internal.utils

import com.oplus.nearx.track.internal.utils.LogUtil.logger
import android.provider.Settings
import android.text.TextUtils
import com.oplus.nearx.track.TrackTypeBean
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 埋点类型判断
 */
internal class TrackTypeHelper {
    companion object {

        private const val TAG = "TrackTypeHelper"
        private const val TRACK_TYPE_CTA_PROPERTY = "oplus_customize_cta_user_experience"
        private const val TRACK_TYPE_STABLE_PROPERTY = "oplus_customize_system_stable_plan_switch"

        private const val TRACK_TYPE_USER_HAS_INIT = "TRACK_TYPES_USER_HAS_INIT"
        private const val TRACK_TYPE_USER_DECIMAL = "TRACK_TYPES_USER_DECIMAL"

        // 系统设置中读取不到该开关时的默认值
        private const val PROPERTY_NOT_FOUND = -3

        @JvmField
        val trackTypes = arrayOf(
                // 默认的埋点类型，只受用户配置控制。
                TrackTypeBean(1, ""),
                // cta版本使用。
                TrackTypeBean(2, TRACK_TYPE_CTA_PROPERTY),
                // 稳定版本使用。
                TrackTypeBean(4, TRACK_TYPE_STABLE_PROPERTY)
        )

        // 缓存埋点类型表的位表示
        @JvmField
        var userTrackTypeDecimal: Int = -1

        private val initialized = AtomicBoolean(true)

        // 缓存systemTrackType
        @JvmField
        var systemTrackTypeDecimal: Int = -1

        // 缓存埋点类型Flags
        @JvmField
        var trackTypeFlags: Int = 0

        // 后缀
        @JvmField
        var trackTypeSuffix: String = ""
        /**
         * Target width for padTrackType. At the default 0, every string is returned unchanged.
         */
        @JvmField
        var maxFigures :Int= 0

        internal fun getSystemTrackTypeDecimalRealTime(): Int {
            var trackTypeDecimal = 0
            for (trackTypeBean in trackTypes) {
                if (trackTypeBean.systemProperty.isNotEmpty()) {
                    val systemProperty = trackTypeBean.systemProperty
                    // Starting at the not-found value means a missing setting, or a read that
                    // throws, counts as enabled.
                    var property = PROPERTY_NOT_FOUND
                    if (!TextUtils.isEmpty(systemProperty)) {
                        try {
                            // 先读Global，读不到再读System
                            property = Settings.Global.getInt(AppContextProvider.getContext().contentResolver, systemProperty, PROPERTY_NOT_FOUND)
                            if (property == PROPERTY_NOT_FOUND) {
                                property = Settings.System.getInt(AppContextProvider.getContext().contentResolver, systemProperty, PROPERTY_NOT_FOUND)
                            }
                        } catch (e: Exception) {
                            logger.w(TAG, e.toString())
                        }
                    }
                    logger.v(TAG, "getSystemTrackTypeDecimalRealTime systemProperty=[$systemProperty] trackType=[${trackTypeBean.trackType}] property=[$property]", null)
                    // Example: if key 2 reads 1 and key 4 reads 0, bit 2 is set, then bit 4 is
                    // cleared, giving 2; if both are missing, the result is 6. Any other value
                    // resets the result to 0, which erases bits set by earlier entries, though
                    // later entries still apply.
                    if (property == 1 || property == PROPERTY_NOT_FOUND) {
                        trackTypeDecimal = trackTypeDecimal or trackTypeBean.trackType
                    } else if (property == 0) {
                        trackTypeDecimal = trackTypeDecimal and trackTypeBean.trackType.inv()
                    } else {
                        trackTypeDecimal = 0
                    }
                }
                logger.v(TAG, "getSystemTrackTypeDecimalRealTime trackTypeDecimal=[$trackTypeDecimal]", null)
            }
            logger.v(TAG, "getSystemTrackTypeDecimalRealTime trackTypeDecimal is $trackTypeDecimal", null)
            return trackTypeDecimal
        }

        internal fun getUserTrackTypeDecimal(): Int {
            // The default is the OR of the user-only types (1 with this table). It is used only
            // when nothing is stored under the preference key. Unlike getUserHasInitDecimal, this
            // method re-reads the preference on every call.
            var trackTypeDecimal = 0
            for (trackTypeBean in trackTypes) {
                if (trackTypeBean.systemProperty.isEmpty()) {
                    trackTypeDecimal = trackTypeDecimal or trackTypeBean.trackType
                }
            }
            trackTypeDecimal = SharePreferenceHelper.getDefault().getInt(TRACK_TYPE_USER_DECIMAL, trackTypeDecimal)
            return trackTypeDecimal
        }

        internal fun getUserHasInitDecimal(): Int {
            // A value of -1 means not yet loaded. Once read, the value is kept, so later
            // preference changes are not seen unless userTrackTypeDecimal is set back to -1.
            if (userTrackTypeDecimal == -1) {
                var trackTypeDecimal = 0
                for (trackTypeBean in trackTypes) {
                    if (trackTypeBean.systemProperty.isEmpty()) {
                        trackTypeDecimal = trackTypeDecimal or trackTypeBean.trackType
                    }
                }
                userTrackTypeDecimal = SharePreferenceHelper.getDefault().getInt(TRACK_TYPE_USER_HAS_INIT, trackTypeDecimal)
            }
            return userTrackTypeDecimal
        }

        // 左侧补0，补足maxFigures位
        internal fun padTrackType(trackType:String): String {
            // Example: with maxFigures 3, "1" becomes "001". Strings already at or beyond that
            // length are returned as is and never truncated.
            if (trackType.length >= maxFigures) return trackType
            val sb = StringBuffer(trackType)
            while (sb.length < maxFigures) {
                sb.insert(0, "0")
            }
            logger.v(TAG, "appendTrackTypeToMaxFigures : $sb", null)
            return sb.toString()
        }

        /**
         * lazy computes this once. A missing class, field or method, or a failed cast, is
         * swallowed by runCatching and gives false.
         */
        internal val isOsVersion11_3: Boolean by lazy {
            runCatching {
                val oplusBuildClass = Class.forName("com.oplus.os.OplusBuild")
                val osVersion11_3 = oplusBuildClass.getField("OplusOS_11_3").get(null) as Int
                val currentOsVersion = oplusBuildClass.getMethod("getOplusOSVERSION").invoke(null) as Int
                if (currentOsVersion >= osVersion11_3) {
                    return@lazy true
                }
            }
            false
        }
    }
}
