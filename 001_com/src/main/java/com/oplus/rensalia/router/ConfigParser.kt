/*
 * Turns JSON text, a JSON file and the bundled asset unit_route_table.json into Configuration,
 * Route and LocalRoute objects, and indexes a route list by unit name. The two string parsers
 * catch any exception, log it under TAG and return null. File and asset parsing go through
 * ParseUtil, and the result is cast unchecked to the requested list type.
 */
package com.oplus.rensalia.router

import android.content.Context
import com.google.gson.g_2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.Configuration
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.HashMap
import kotlin.jvm.JvmStatic
import u2.a_2

object ConfigParser {
    private const val TAG = "ConfigParser"
    private val gson = g_2()

    @JvmStatic
    fun parseConfiguration(jsonStr: String?): Configuration? {
        // A null string returns null before the parser is called.
        if (jsonStr == null) {
            return null
        }
        // The anonymous subclass of a_2 keeps the full generic argument, so the parse target is
        // taken from routeType.
        val routeType = object : a_2<Configuration>() {}.type
        return try {
            gson.c(jsonStr, routeType)
        } catch (e: Exception) {
            LogUtil.e(TAG, "parseConfiguration err. $e")
            null
        }
    }

    @JvmStatic
    fun transListToMap(routeList: List<Route>): HashMap<String, Route> {
        // Later routes overwrite earlier ones with the same unitName, so [A(v1), A(v2)] yields
        // {A→v2}. An empty list gives an empty map.
        val routeTable = HashMap<String, Route>()
        for (route in routeList) {
            routeTable[route.unitName] = route
        }
        return routeTable
    }

    @JvmStatic
    @Throws(IOException::class)
    fun parseConfigFromFile(file: File, context: Context): List<Route> {
        val routeType = object : a_2<List<Route>>() {}.getType()
        // If ParseUtil returns null, the cast to a non-null List throws instead of returning an
        // empty list.
        return ParseUtil.parseJsonFromFile(
            context,
            file,
            routeType
        ) as List<Route>
    }

    @JvmStatic
    fun parseRoute(jsonStr: String): Route? {
        val routeType = object : a_2<Route>() {}.type
        return try {
            gson.c(jsonStr, routeType)
        } catch (e: Exception) {
            LogUtil.e(TAG, "parseRoute err. $e")
            null
        }
    }

    @JvmStatic
    fun parseLocalRouteFromAssets(context: Context): List<LocalRoute> {
        val routeType = object : a_2<List<LocalRoute>>() {}.getType()
        return ParseUtil.parseJsonFromAssets(
            context,
            "unit_route_table.json",
            routeType
        ) as List<LocalRoute>
    }
}
