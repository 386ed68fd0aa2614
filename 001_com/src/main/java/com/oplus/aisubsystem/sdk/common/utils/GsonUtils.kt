/*
 * Extension functions convert values to and from JSON with Gson, creating a new Gson for each
 * call. Null or empty input and any Throwable thrown during conversion both give null, and
 * failures are logged under GSON_TAG, so callers cannot tell "no input" from "failed" by the
 * result.
 */
package com.oplus.aisubsystem.sdk.common.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import java.lang.reflect.Type

const val GSON_TAG = "GsonUtils"

fun Any?.toJson(): String? {
    if (this == null) {
        return null
    }
    try {
        val gson = Gson()
        return gson.toJson(this)
    } catch (t: Throwable) {
        LogUtil.e(GSON_TAG, "toJson exception: $t")
        return null
    }
}

/**
 * T::class.java drops type arguments, so for List<Foo> the element type is lost; use genericType
 * with the Type overload instead.
 */
inline fun <reified T> String?.fromJson(): T? {
    if (this.isNullOrEmpty()) {
        return null
    }
    try {
        val gson = Gson()
        return gson.fromJson(this, T::class.java)
    } catch (t: Throwable) {
        LogUtil.e(GSON_TAG, "fromJson exception: $t")
        return null
    }
}


/**
 * The anonymous TypeToken subclass keeps the full reified type, so genericType<List<String>>()
 * still carries String.
 */
inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type


fun <T> String?.fromJson(type: Type): T? {
    if (this.isNullOrEmpty()) {
        return null
    }
    try {
        val gson = Gson()
        return gson.fromJson<T>(this, type)
    } catch (t: Throwable) {
        LogUtil.e(GSON_TAG, "fromJson exception: $t")
        return null
    }
}

fun Any?.toJson(prettyPrinting: Boolean): String? {
    if (this == null) {
        return null
    }
    try {
        // Pretty printing only adds newlines and indentation; when it is false this gives the same
        // output as the plain toJson.
        val gson = if (prettyPrinting) {
            GsonBuilder().setPrettyPrinting().create()
        } else {
            Gson()
        }

        return gson.toJson(this)
    } catch (t: Throwable) {
        LogUtil.e(GSON_TAG, "toJson exception: $t")
        return null
    }
}
