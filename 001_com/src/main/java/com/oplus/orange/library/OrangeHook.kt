/*
 * Callback told an id, a version and a method name.
 */
package com.oplus.orange.library

interface OrangeHook {

    fun call(id: String, version: Int, method: String)
}
