/*
 * Drives resource events through handler objects: each public method packs its arguments into a
 * new Event and returns the HandleResult the handlers fill. The install methods chain handlers by
 * setting next on the shared handler fields before running the first one, either copy then
 * install, or register then copy then install. The launch methods taking a config or an id install
 * first and then launch whatever install produced. Because the handler fields are reused, any next
 * link set by one call stays in place for later calls.
 */
package com.oplus.orange.event

import android.app.Application
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.config.HandleResult
import com.oplus.orange.plugin.InstallInfo

/**
 * Holds one instance of each handler, reused by the chains; a plain copy or register runs a fresh
 * handler with no next. Each public method builds a fresh Event and HandleResult.
 */
internal class HandleChain(app: Application) {

    private val registerHandler: EventHandler = RegisterHandler()
    private val copyHandler: EventHandler = CopyHandler()
    private val installHandler: EventHandler = InstallHandler(app)
    private val launchHandler: EventHandler = LaunchHandler(app)
    private val destroyHandler: EventHandler = DestroyHandler(app)
    private val uninstallHandler: EventHandler = UninstallHandler(app)

    fun copy(id: String): HandleResult {
        val result = HandleResult()
        // A new CopyHandler is used instead of copyHandler, so this runs only the copy step, even
        // after an install call has linked copyHandler to installHandler.
        CopyHandler().handle(Event().apply {
            this.resId = id
        }, result)
        return result
    }

    fun destroy(info: ResInstance): HandleResult {
        val result = HandleResult()
        destroyHandler.handle(Event().apply {
            this.result = info
        }, result)
        return result
    }

    fun launchHistory(info: InstallInfo): HandleResult {
        val result = HandleResult()
        launchHandler.handle(Event().apply {
            this.history = info
        }, result)
        return result
    }

    fun register(config: ResConfig, filePath: String, downgrade: Boolean): HandleResult {
        val result = HandleResult()
        // A new RegisterHandler is used for the same reason, so this never continues into copy or
        // install.
        RegisterHandler().handle(Event().apply {
            this.info = config
            this.sourcePath = filePath
            this.downgrade = downgrade
        }, result)
        return result
    }

    fun uninstall(conf: InstallConfiguration): HandleResult {

        val result = HandleResult()
        uninstallHandler.handle(Event().apply {
            this.installConf = conf
        }, result)
        return result
    }

    // Chain: copy -> install
    @JvmOverloads
    fun install(id: String, downgrade: Boolean = false,
                autoDeleteZip: Boolean = false): HandleResult {
        val result = HandleResult()
        // The link is set on every call because the field is shared, and it stays set afterwards.
        copyHandler.next = installHandler
        copyHandler.handle(Event().apply {
            this.resId = id
            this.downgrade = downgrade
            this.deleteZip = autoDeleteZip
        }, result)
        return result
    }

    // Chain: register -> copy -> install
    fun install(config: ResConfig, filePath: String, downgrade: Boolean,
                autoDeleteZip: Boolean): HandleResult {
        val result = HandleResult()
        // Both links are set before the head runs, so one event passes register, then copy, then
        // install, all writing into the same result.
        registerHandler.next = copyHandler

        copyHandler.next = installHandler
        registerHandler.handle(Event().apply {
            this.info = config
            this.sourcePath = filePath
            this.downgrade = downgrade
            this.deleteZip = autoDeleteZip
        }, result)
        return result
    }

    fun launch(config: ResConfig, filePath: String, downgrade: Boolean,
               autoDeleteZip: Boolean): HandleResult {
        var result = install(config, filePath, downgrade, autoDeleteZip)
        // If installResult is null, the install result is returned as it is; otherwise the launch
        // result replaces it, so the caller no longer sees the install result.
        result.installResult?.apply {
            result = launch(this, autoDeleteZip) ?: result
        }
        return result
    }

    @JvmOverloads
    fun launch(id: String, downgrade: Boolean = false, autoDeleteZip: Boolean = false): HandleResult {
        // Same flow as the config version, but the chain starts at copy.
        var result = install(id, downgrade, autoDeleteZip)
        result.installResult?.apply {
            result = launch(this, autoDeleteZip) ?: result
        }
        return result
    }

    @JvmOverloads
    fun launch(info: ResInstance, autoDeleteZip: Boolean = false): HandleResult {
        val result = HandleResult()
        // This method sets no next link and runs only launchHandler on the given instance.
        launchHandler.handle(Event().apply {
            this.result = info
            this.deleteZip = autoDeleteZip
        }, result)
        return result
    }
}
