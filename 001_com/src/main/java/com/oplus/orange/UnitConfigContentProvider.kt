/*
 * Answers one ContentProvider.call method, which looks up the current install configuration for an
 * id. The caller puts the id in the extras, the provider asks the Koin-injected
 * IOrangeResConfigQuery, and it returns the result as a Parcelable in a Bundle, or null when
 * nothing is found. The table operations do nothing and return null or 0. The query dependency is
 * resolved lazily on first use, so Koin must be started before the first call arrives.
 */
package com.oplus.orange

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 自定义配置查询服务
 */
class UnitConfigContentProvider : ContentProvider(), KoinComponent {
    companion object {
        /**
         * uri地址
         */
        const val RENSALIA_CONFIG_PROVIDER_URI = "content://com.oplus.orange.authority.config"

        /**
         * 自定义配置ContentProvider的authority
         */
        const val RENSALIA_CONFIG_AUTHORITY = "com.oplus.orange.authority.config"

        /**
         * 自定义方法定义
         */
        const val PARAM_VALUE_METHOD_GET_UNIT_CONFIG = "ai::value::get_unit_config"

        /**
         * unitConfig返回的Key，获取到UnitConfig类型
         */
        const val PARAM_VALUE_KEY_UNIT_CONFIG = "ai::value::unit_config"

        /**
         * ID确认key
         */
        const val PARAM_VALUE_KEY_UNIT_CONFIG_ID = "ai::value::unit_config_id"
    }

    /**
     * Resolved through Koin only when first read, not when the provider is created.
     */
    private val configQuery by inject<IOrangeResConfigQuery>()

    /**
     * Does no setup here; the query dependency is only obtained inside call.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val result: Bundle? = when (method) {
            PARAM_VALUE_METHOD_GET_UNIT_CONFIG -> {
                // When extras is null or lacks the id key, the nullable toString produces the text
                // "null", and that text is then used as the id.
                val id =
                    (extras?.getString(PARAM_VALUE_KEY_UNIT_CONFIG_ID)).toString()
                val installConfig = configQuery.getCurInstallConfiguration(id)
                // A null lookup makes call return a null Bundle instead of an empty one.
                if (installConfig != null) {
                    Bundle().apply {
                        // Sets the loader that can resolve InstallConfiguration, which Bundle uses
                        // when it unparcels its contents.
                        classLoader = InstallConfiguration::class.java.classLoader
                        putParcelable(PARAM_VALUE_KEY_UNIT_CONFIG, installConfig)
                    }
                } else {
                    null
                }
            }

            else -> {
                // Any other method name goes to the base ContentProvider.call, which returns null
                // by default.
                super.call(method, arg, extras)
            }
        }
        return result
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
