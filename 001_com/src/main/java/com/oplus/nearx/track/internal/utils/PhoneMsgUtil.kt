/*
 * Collects device, ROM, app-package and telephony facts for tracking, most of them read once when
 * the object initializes. Properties initialize in declaration order, so the package-info lookup
 * forces the lazy context, and versionCode, versionName and appLabel all derive from that single
 * lookup. The identifiers come from shared preferences, the user manager or the app context
 * provider's open-id info, each falling back to an empty string. The operator fields are mutable
 * and change only when refreshOperatorInfo runs.
 */
package com.oplus.nearx.track.internal.utils

import com.oplus.nearx.track.internal.utils.LogUtil.logger
import com.oplus.nearx.track.internal.utils.LogUtil.getStackTraceMsg
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.UserManager
import android.telephony.TelephonyManager
import com.oplus.nearx.track.internal.common.BrandRegions
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

@SuppressLint("DefaultLocale")
object PhoneMsgUtil {

    val context: Context by lazy { AppContextProvider.getContext() }

    /**
     * Uppercased device model, or the placeholder "0" when the platform reports an empty model.
     */
    private val model = run {
        val model = Build.MODEL
        if (model.isNotEmpty()) return@run model.uppercase(Locale.getDefault())
        logger.w("PhoneMsgUtil", "No MODEL.")
        return@run "0"
    }

    /**
     * Classifies the hardware string: exactly "QCOM" gives 2. Two characters from M and T followed
     * by at most ten letters or digits gives 1. Anything else gives 0. For example, "MT6765" gives
     * 1, and a missing value becomes "0" and gives 0.
     */
    private val hardwareAsp = run {
        val aspPattern = Pattern.compile("^[MT]{2}[a-zA-Z0-9]{0,10}\$")

        val hardware = if (Build.HARDWARE.isNotEmpty()) Build.HARDWARE.uppercase(Locale.getDefault()) else {
            logger.w("PhoneMsgUtil", "No HARDWARE INFO.")
            "0"
        }
        when {
            "QCOM" == hardware -> 2
            aspPattern.matcher(hardware).find() -> 1
            else -> 0
        }
    }

    private val buildDisplayId: String = SystemPropertyUtil.getPropertyOrEmpty(
        "ro.build.display.id"
    )

    private val buildVersionRelease: String = Build.VERSION.RELEASE

    /**
     * Takes the first non-empty value of four ROM properties, tried in order, and is empty only if
     * all four are empty.
     */
    private val romVersion: String =
        SystemPropertyUtil.getPropertyOrEmpty(BrandRegions.romPropPrimary)
            .ifEmpty { SystemPropertyUtil.getPropertyOrEmpty(BrandRegions.romPropSecondary) }
            .ifEmpty { SystemPropertyUtil.getPropertyOrEmpty(BrandRegions.romPropTertiary) }
            .ifEmpty { SystemPropertyUtil.getPropertyOrEmpty(BrandRegions.romPropQuaternary) }

    private val romVersionFallback: String =
        SystemPropertyUtil.getPropertyOrEmpty(BrandRegions.romFallbackPropPrimary)
            .ifEmpty { SystemPropertyUtil.getPropertyOrEmpty(BrandRegions.romFallbackPropSecondary) }

    /**
     * Any failure here is logged and leaves null, which turns the three values below into 0, ""
     * and "".
     */
    private val mPackageInfo: PackageInfo? =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            logger.d("PhoneMsgUtil", getStackTraceMsg(e))
            null
        }

    /**
     * toInt keeps only the low 32 bits of the long version code.
     */
    val versionCode: Int = mPackageInfo?.longVersionCode?.toInt() ?: 0

    val versionName: String = mPackageInfo?.versionName ?: ""

    val appLabel: String = mPackageInfo?.applicationInfo?.loadLabel(context.packageManager)?.toString() ?: ""

    val reserved: String = ""

    /**
     * Reads the stored id first. A random UUID is generated and written back only when none is
     * stored, so later reads return that same value.
     */
    private val appUuid: String by lazy {
        SharePreferenceHelper.getDefault().getString("app_uuid", null) ?: UUID.randomUUID().toString()
            .also { SharePreferenceHelper.getDefault().putString("app_uuid", it) }
    }

    /**
     * Takes the duid of the provider's open-id info, or an empty string when that info is null.
     */
    fun getAppUuid2(): String {
        return AppContextProvider.getInstance().getOpenIdInfo()?.duid ?: ""
    }

    /**
     * Serial number of the current user from UserManager, computed once. A missing service, a null
     * serial or an exception all give an empty string.
     */
    val multiDeviceSn by lazy {
        try {
            val um =
                context.getSystemService(Context.USER_SERVICE) as? UserManager? ?: return@lazy ""
            return@lazy um.getSerialNumberForUser(Process.myUserHandle())?.toString() ?: ""
        } catch (e: Exception) {
            logger.d("PhoneMsgUtil", getStackTraceMsg(e))
        }
        return@lazy ""
    }

    fun getMultiDeviceSn2(): String {
        return AppContextProvider.getInstance().getOpenIdInfo()?.ouid ?: ""
    }

    /**
     * The primary property is read first, and the secondary only if the primary is null or blank.
     * A null secondary returns null, while an empty value or "0" falls back to the uppercased
     * release string. For example, a blank primary, a secondary of "0" and release "14" return
     * "14".
     */
    fun getOsVersion(): String? {
        var property = SystemPropertyUtil.getProperty(BrandRegions.osVersionPropPrimary)
        if (property.isNullOrBlank()) {
            property = SystemPropertyUtil.getProperty(BrandRegions.osVersionPropSecondary)
        }
        if (property == null) return null
        if (property.isEmpty() || "0" == property) {
            val buildVersionRelease = Build.VERSION.RELEASE
            if (buildVersionRelease.isNotEmpty()) return buildVersionRelease.uppercase(Locale.getDefault())
            logger.w("PhoneMsgUtil", "No OS VERSION.")
            return "0"
        }
        return property
    }

    /**
     * Operator snapshot filled by refreshOperatorInfo: networkOperatorName receives the SIM
     * operator code, and networkOperatorName2 receives the network operator name.
     */
    var networkOperatorName = ""
    var networkOperatorName2 = ""
    var networkOperator = ""

    fun refreshOperatorInfo() {
        // Clearing first means a missing READ_PHONE_STATE permission or a thrown exception leaves
        // empty strings rather than the previous values.
        this.networkOperatorName = ""
        this.networkOperatorName2 = ""
        this.networkOperator = ""
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                this.networkOperatorName = telephonyManager.simOperator ?: ""
                this.networkOperatorName2 = telephonyManager.networkOperatorName ?: ""
                this.networkOperator = telephonyManager.networkOperator ?: ""
            }
        } catch (e: Exception) {
            logger.d(
               "PhoneMsgUtil",
                getStackTraceMsg(e)
            )
        }
    }
}
