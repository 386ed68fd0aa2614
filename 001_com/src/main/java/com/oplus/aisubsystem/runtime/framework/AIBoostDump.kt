/*
 * Handles text dump commands that change AIBoost debug settings or report AIBoost info. dumpInfo
 * reads the command name from args[0]. The two set commands pass args[1] to changeFrameworkField,
 * which writes a static debug field of FrameworkManager by reflection and then calls
 * resetCloudConfig. The aiBoostInfo command reads the version and platform from the injected
 * DumpSource. Failures inside a command are logged and printed as text rather than thrown.
 */
package com.oplus.aisubsystem.runtime.framework

import app.dump.DumpSource
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dump.IDumpInfo
import dump.registry.DumpTag
import java.io.PrintWriter
import kotlin.Lazy
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AIBoostDump : KoinComponent, IDumpInfo {

    /**
     * Koin resolves this only on the first .value access, which happens only in the aiBoostInfo
     * command.
     */
    private val infoProvider: Lazy<DumpSource> = inject()

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter, args: Array<String>) {
        // The writer must be an IndentingPrintWriter; any other PrintWriter makes this cast throw
        // ClassCastException before any command runs.
        val printWriter = writer as IndentingPrintWriter
        if (args.isEmpty()) {
            printWriter.println("please input right command")
        } else {
            // Unknown command names fall to the else branch, and arguments after args[1] are
            // ignored.
            when (args[0]) {
                "aiBoostPlatform" -> {
                    if (args.size < 2) {
                        printWriter.increaseIndent()
                        printWriter.println("please input right aiBoost platform")
                        printWriter.decreaseIndent()
                    } else {
                        printWriter.increaseIndent()
                        // The raw string becomes the platform override; any non-empty value makes
                        // FrameworkManager.dumpName return it instead of querying native code.
                        if (changeFrameworkField(args[1], "debugAIBoostPlatform")) {
                            printWriter.println("setAIBoostPlatform success")
                        } else {
                            printWriter.println("setAIBoostPlatform failed")
                        }
                        printWriter.decreaseIndent()
                    }
                }
                "aiBoostVersion" -> {
                    if (args.size < 2) {
                        printWriter.increaseIndent()
                        printWriter.println("please input right aiBoost version")
                        printWriter.decreaseIndent()
                    } else {
                        printWriter.increaseIndent()
                        // The argument must be a decimal long. Otherwise no field is written and
                        // the command prints "failed".
                        val version = args[1].toLongOrNull()
                        // Only values above 0 take effect in FrameworkManager.dumpTimestamp, so
                        // writing 0 or -1 still prints success but turns the override off.
                        if (version != null && changeFrameworkField(version, "debugAIBoostVersion")) {
                            printWriter.println("setAIBoostVersion success")
                        } else {
                            printWriter.println("setAIBoostVersion failed")
                        }
                        printWriter.decreaseIndent()
                    }
                }
                "aiBoostInfo" -> {
                    var info = ""
                    try {
                        // The version and the platform are joined with ';' in that order, so
                        // version 10020030 and platform "SM" print as aiBoostInfo:10020030;SM.
                        info = with(this.infoProvider.value) {
                            return@with listOf(
                                    dumpTimestamp,
                                    dumpName
                            ).joinToString(";")
                        }
                    } catch (e: Throwable) {
                        LogUtil.d("AIBoostDump", "invokeAIBoost  error:$e")
                        // The exception message replaces the info, or an empty string if the
                        // exception has none, so a line is still printed.
                        info = e.message ?: ""
                    }
                    printWriter.println("aiBoostInfo:$info")
                }
                else -> printWriter.println("not support command!")
            }
        }
    }

    companion object {
        // Overrides a static debug field of FrameworkManager by its name, then resets the cloud config
        fun changeFrameworkField(value: Any?, fieldName: String): Boolean {
            try {
                // Kotlin stores companion-object properties as private static fields of the outer
                // class, so the lookup runs on FrameworkManager itself and set(null, ...) needs no
                // instance. A value of the wrong type, such as a String for the Long field, throws
                // and returns false.
                val field = FrameworkManager::class.java.getDeclaredField(fieldName)
                field.isAccessible = true
                field.set(null, value)
                // This runs only after a successful write, and resetCloudConfig catches its own
                // errors, so the returned flag reflects only the field write.
                resetCloudConfig()
            } catch (e: Throwable) {
                LogUtil.d("AIBoostDump", "changeAIBoostField $fieldName error:$e")
                return false
            }
            return true
        }

        // Reaches the application's unit config updater through reflection and resets it
        fun resetCloudConfig() {
            try {
                val app = BaseApplication.getApplication()
                // Walks four methods in a chain, each looked up on the runtime class of the
                // previous result and made accessible first. getDeclaredMethod does not see
                // inherited methods, and a missing method or a null result at any step throws into
                // the catch below, which skips the remaining steps.
                val updateModule = app.javaClass.getDeclaredMethod("getUpdateModule").let {
                    it.isAccessible = true
                    it.invoke(app)
                }

                val unitConfigUpdater = updateModule.javaClass.getDeclaredMethod("getUnitConfigUpdater").let {
                    it.isAccessible = true
                    it.invoke(updateModule)
                }

                val updater = unitConfigUpdater.javaClass.getDeclaredMethod("getUpdater").let {
                    it.isAccessible = true
                    it.invoke(unitConfigUpdater)
                }

                updater.javaClass.getDeclaredMethod("reset").let {
                    it.isAccessible = true
                    it.invoke(updater)
                }
                LogUtil.i("AIBoostDump", "resetCloudConfig success")
            } catch (e: Throwable) {
                // Errors are only logged at debug level, so callers cannot tell whether the reset
                // happened.
                LogUtil.d("AIBoostDump", "resetCloudConfig error:$e")
            }
        }
    }
}
