/*
 * A Gson type token for reading JSON arrays as List<Any>.
 */
package com.oplus.aiunit.urt.base

import com.google.gson.reflect.TypeToken

internal class UnitListTypeToken : TypeToken<List<Any>>()
