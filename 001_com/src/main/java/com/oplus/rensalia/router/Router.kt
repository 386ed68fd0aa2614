/*
 * Keeps an in-memory table of routes keyed by unit name, filled from two sources and persisted to
 * two key-value stores. load runs once: loadLocal reads the unit-name list from commonRW and each
 * route's JSON from routeRW, then loadAssets merges the bundled asset routes when the stored app
 * version is older than the running one. Merges go through mergeRoute and mergeUnitName, which
 * update routeList, currentRouteMap and the stores together under the instance lock. After loading
 * and after each route update, the enabled state of the ocr_ar unit is pushed to an external
 * content provider.
 */
package com.oplus.rensalia.router

import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.RemoteException
import com.oplus.rensalia.base.AppStatusOwner
import app.singleton.SingletonHolder
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import factory.StoreFactory
import store.KeyValueStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmOverloads

class Router private constructor(private val context: Context) {
    companion object : SingletonHolder<Router, Context>(::Router) {
        private const val KEY_MMKV_UNIT_NAME_LIST = "UnitName"
        private const val KEY_LAST_UPDATE_ROUTE_TIME = "last_update_route_time"
        // Check Route temporarily per 12h
        private const val ROUTE_UPDATE_TIME_THRESHOLD = 12 * 60 * 60 * 1000
        private const val TAG = "Router"
        private const val UNIT_NAME_OCR_AR = "ocr_ar"
        private const val SUPER_TEXT_URI = "content://com.oplus.supertextinput.provider/menu"
        private const val ENABLE_KEY = "enable"
        private const val KEY_ASSETS_LOAD_APP_VERSION = "route_assets_app_version"
    }

    /**
     * Unit names in first-seen order; mergeUnitName keeps them free of duplicates and empty
     * strings.
     */
    private val unitNameList = ArrayList<String>()

    private val routeList = ArrayList<Route>()

    fun getLastAppVersion(): Int {
        return commonRW.getAppVersion()
    }

    private val assetsRouteList = ArrayList<LocalRoute>()

    private val commonRW: KeyValueStore by lazy {
        StoreFactory.getStore("common")
    }

    private val routeRW: KeyValueStore by lazy {
        StoreFactory.getStore("RouteRecord")
    }

    /**
     * Rebuilt from routeList on every mergeRoute by assigning a new map, so route reads this field
     * without taking the lock.
     */
    private var currentRouteMap: HashMap<String, Route> = HashMap<String, Route>()

    @Synchronized
    private fun loadAssets() {
        val lastAppVersion = getLastAppVersion()
        // Assets are merged only once per app version; for example, a stored version of 0 with a
        // running version of 5 merges them, and a stored 5 skips them.
        val need = lastAppVersion < AppStatusOwner.getVersionCode()
        LogUtil.d(TAG, "loadAssets pre: $lastAppVersion cur: ${AppStatusOwner.getVersionCode()}")
        if (need) {
            val routeList = getDefaultConfiguration().map {
                it.transform()
            }
            val unitNameList = routeList.map {
                it.unitName
            }
            LogUtil.d(TAG, "loadAssets $routeList")
            if (unitNameList.isNotEmpty()) {
                mergeUnitName(unitNameList)
            }
            if (routeList.isNotEmpty()) {
                // overwriteSameVersion set true
                mergeRoute(routeList, true)
            }
            // Saving the version afterwards makes later starts of the same version skip the asset
            // merge.
            commonRW.saveAppVersion(AppStatusOwner.getVersionCode())
        }
    }

    @Synchronized
    private fun loadLocal() {
        val unitNameJson = commonRW.getString(KEY_MMKV_UNIT_NAME_LIST)
        unitNameJson?.let {
            val localUnitNameList = ParseUtil.parseToStringList(it)
            localUnitNameList?.let { unitNameArray ->
                val routeList = unitNameArray.mapNotNull { name ->
                    routeRW.getString(name)?.let { routeString ->
                        return@mapNotNull  ConfigParser.parseRoute(routeString)
                    }
                }
                LogUtil.d(TAG, "loadLocal $routeList")
                if (unitNameArray.isNotEmpty()) {
                    mergeUnitName(unitNameArray)
                }
                if (routeList.isNotEmpty()) {
                    mergeRoute(routeList)
                }
            }
        }
    }

    // A known unit's route is replaced only by a newer version, or by the same version when overwriteSameVersion is set
    @Synchronized
    private fun mergeRoute(data: List<Route>, overwriteSameVersion: Boolean = false) {
        // Routes with an empty unitName are skipped. An existing entry stays in routeList and
        // takes the new data through copy, so its position is unchanged.
        data.forEach { route ->
            if (route.unitName.isEmpty()) {
                LogUtil.e(TAG, "mergeRoute ${route.unitId} name is empty!")
                return@forEach
            }
            val oldRoute = routeList.find { it.unitName == route.unitName }
            if (oldRoute != null) {
                if (route.routeVersion > oldRoute.routeVersion) {
                    oldRoute.copy(route)
                } else if (route.routeVersion == oldRoute.routeVersion && overwriteSameVersion) {
                    oldRoute.copy(route)
                }
            } else {
                routeList.add(route)
            }
        }
        currentRouteMap = ConfigParser.transListToMap(routeList)
        // Every route is written back on each merge, not just the changed ones, so routeRW mirrors
        // routeList after the call.
        routeList.forEach {
            routeRW.putString(it.unitName, ParseUtil.toJson(it))
        }
    }

    @Synchronized
    private fun mergeUnitName(data: List<String>) {
        data.forEach { name ->
            if (name.isNotEmpty() && unitNameList.contains(name).not()) {
                unitNameList.add(name)
            }
        }
        // The whole list is stored as one JSON string under KEY_MMKV_UNIT_NAME_LIST, and loadLocal
        // reads it back from there.
        commonRW.putString(KEY_MMKV_UNIT_NAME_LIST, ParseUtil.toJson(unitNameList))
    }

    private fun updateOcrStatusToSuperText() {
        synchronized(this) {
            routeList.find {
                it.unitName == UNIT_NAME_OCR_AR
            }
        }?.run {
            updateSuperText(!disabled)
        }
    }

    private fun updateSuperText(
        value: Boolean
    ) {
        var contentProviderClient: ContentProviderClient? = null
        try {
            val uri = Uri.parse(SUPER_TEXT_URI)
            val values = ContentValues()
            values.put(ENABLE_KEY, value)
            // When no provider is available the client is null, so the update is skipped without
            // an error.
            contentProviderClient =
                context.contentResolver.acquireUnstableContentProviderClient(
                    uri
                )
            contentProviderClient?.update(
                uri,
                values,
                null,
                null
            )
        } catch (e: RemoteException) {
            LogUtil.w(
                TAG,
                "updateOcrStatusToSuperText remote failed. ${e.message}"
            )
        } catch (e: Exception) {
            LogUtil.e(
                TAG,
                "updateOcrStatusToSuperText failed. ${e.message}"
            )
        } finally {
            // Closing in finally releases the client even if update throws.
            contentProviderClient?.close()
        }
    }

    // readonly api
    @JvmOverloads
    @Synchronized
    fun getCurrent(isClone: Boolean = true): List<Route> {
        if (hasLoaded.get().not()) {
            load()
        }
        // With isClone false the live routeList is returned, so a caller that changes it changes
        // the router's state.
        return if (isClone) {
            routeList.map { it.clone() }
        } else {
            routeList
        }
    }

    fun getDefault(): List<Route> {
        return getDefaultConfiguration().map { it.transform() }
    }

    @Synchronized
    fun getDefaultConfiguration(): List<LocalRoute> {
        // The asset parse is cached; if it returns null or nothing, the list stays empty and the
        // parse is tried again on the next call.
        if (assetsRouteList.isEmpty()) {
            ConfigParser.parseLocalRouteFromAssets(context)?.run {
                forEach {
                    assetsRouteList.add(it)
                }
            }
            LogUtil.d(TAG, "getDefaultConfiguration $assetsRouteList")
        }
        return assetsRouteList
    }

    @Synchronized
    fun getUnitNameList(): List<String> {
        if (hasLoaded.get().not()) {
            load()
        }
        val nameList = arrayListOf<String>()
        nameList.addAll(unitNameList)
        return nameList
    }

    // 路由表是否要拉取更新
    fun isTimeAllowUpdate(): Boolean {
        val lastUpdateTime: Long = commonRW.getLong(KEY_LAST_UPDATE_ROUTE_TIME)
        val currentMillMs = System.currentTimeMillis()
        val timeInterval = currentMillMs - lastUpdateTime
        // With the 12-hour threshold of 43,200,000 ms, an update made 10 hours ago (36,000,000 ms)
        // gives false, and one made 13 hours ago gives true.
        return timeInterval > ROUTE_UPDATE_TIME_THRESHOLD
    }

    private val hasLoaded = AtomicBoolean(false)

    @Synchronized
    fun load() {
        if (hasLoaded.get()) {
            return
        }
        LogUtil.d(TAG, "load")
        // Local routes go in first so that loadAssets compares asset versions against the
        // persisted ones.
        loadLocal()
        loadAssets()
        // The flag is set before the provider update, so a failure there does not cause a reload.
        hasLoaded.set(true)
        updateOcrStatusToSuperText()
    }

    fun query(unitName: String): Route? {
        // While the stored app version differs from the running one, the assets may not be merged
        // yet, so the in-memory list is used, which loads first. Otherwise the persisted JSON is
        // parsed straight from routeRW.
        if (getLastAppVersion() != AppStatusOwner.getVersionCode()) {
            return synchronized(this) {
                getCurrent(false).find {
                    it.unitName == unitName
                }
            }
        }
        return routeRW.getString(unitName)?.let {
            ConfigParser.parseRoute(it)
        }
    }

    fun route(unitName: String): Route? {
        load()
        // The clone keeps callers from changing the shared route object.
        return currentRouteMap[unitName]?.clone()
    }

    fun updateRouteList(routeList: List<Route>) {
        mergeRoute(routeList)
        // The timestamp stored here is the value isTimeAllowUpdate measures against.
        commonRW.putLong(KEY_LAST_UPDATE_ROUTE_TIME, System.currentTimeMillis())
        updateOcrStatusToSuperText()
    }

    fun updateUnitNameList(routeList: List<String>) {
        mergeUnitName(routeList)
    }
}
