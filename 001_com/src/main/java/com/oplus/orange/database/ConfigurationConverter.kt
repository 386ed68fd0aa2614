/*
 * Converts the list and pair columns of stored configuration rows to and from JSON text using one
 * Gson instance. When reading, null or malformed text falls back to a default value instead of
 * throwing.
 */
package com.oplus.orange.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ConfigurationConverter {

    private val gson = Gson()

    @TypeConverter
    fun listToString(list: List<String>): String {
        return gson.toJson(list)
    }

    @TypeConverter
    fun pairToString(pair: Pair<Int, Int>): String {
        return gson.toJson(pair)
    }

    @TypeConverter
    fun stringToList(json: String?): List<String> {
        // Null or unparsable JSON yields an empty list instead of an exception.
        return runCatching<List<String>> {
            gson.fromJson(json, object : TypeToken<List<String?>?>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    @TypeConverter
    fun stringToPair(json: String?): Pair<Int, Int> {
        // Missing or bad JSON yields the pair (1, 0).
        return runCatching<Pair<Int, Int>> {
            gson.fromJson(
                json, object : TypeToken<Pair<Int, Int>?>() {}.type
            )
        }.getOrNull() ?: (1 to 0)
    }
}
