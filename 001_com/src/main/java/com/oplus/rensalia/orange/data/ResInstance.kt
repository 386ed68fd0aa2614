/*
 * Tracks a loaded resource bound to its ResConfig, with a lifecycle state and an attached service
 * object. The service is held both in a strong field and in a weak reference, and getService
 * restores the strong field from the weak one when the field is null. close drops both references
 * and resets the state, while onDestroy only resets the state and leaves the service reachable.
 */
package com.oplus.rensalia.orange.data

import com.oplus.rensalia.base.utils.LogUtil
import java.lang.ref.WeakReference

/**
 * 代表某个可用的资源对象，它和 ResConfig 是绑定的。
 */
abstract class ResInstance(val config: ResConfig, val rootDir: String, val resPath: String) {
    companion object {
        const val STATE_DESTROY = 0
        const val STATE_ACTIVE = 1
    }

    var state = STATE_DESTROY
    val tag = "${javaClass.simpleName}@${config.id}"

    private var service: Any? = null
    private var serviceRef: WeakReference<Any>? = null

    val id: String
        get() = config.id

    val version: Int
        get() = config.version

    var lastActiveTime: Long = System.currentTimeMillis()

    fun getService() : Any? {
        // setService(null) clears only the strong field and keeps the old weak reference, so this
        // can still return the previous service until it is collected, and it then re-promotes
        // that object to the strong field.
        var realService = service
        if (realService == null) {
            realService = serviceRef?.get()
            if (realService != null) {
                service = realService
            }
        }
        return realService
    }

    open fun isActive(): Boolean {
        // A service being set is not enough; the state must also be ACTIVE.
        return state == STATE_ACTIVE && getService() != null
    }

    fun setService(service: Any?) {
        this.service = service
        if (service != null) {
            serviceRef = WeakReference(service)
        }
    }

    open fun isAlive(): Boolean {
        return getService() != null
    }

    open fun close() {
        LogUtil.debug(tag, "close")

        setService(null)
        serviceRef?.clear()
        serviceRef = null
        state = STATE_DESTROY
    }

    fun onDestroy() {
        LogUtil.debug(tag, "onDestroy")
        state = STATE_DESTROY
    }

    open fun release(classLoader: ClassLoader) {
    }

    override fun toString(): String {
        return buildString {
            append(tag)
            append("[version = ${config.version}, state = $state, active = ${isActive()},  service = ${getService()?.javaClass}], resPath = $resPath")
        }
    }
}
