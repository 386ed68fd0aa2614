/*
 * Loads an APK resource as a plugin. launchInfo finds an .apk in an install directory, builds a
 * ResConfig holding the file's size, name and SHA-256, and hands an OPlugin to launch. If the
 * entity is not alive, launch makes the APK read-only, reuses or creates a class loader, builds a
 * PluginContext from the archive, and instantiates the generated plugin class by reflection. If
 * the entity is not active, it then registers the hook listener and calls onCreate. destroy undoes
 * that step by cancelling the hook and calling the plugin's onDestroy, and the entity's onDestroy
 * runs even if those fail.
 */
package com.oplus.orange.launch

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.context.PluginContext
import com.oplus.orange.entity.OPlugin
import com.oplus.orange.interfaceorangeinstall.IOrangeHookManager
import com.oplus.orange.library.IPlugin
import com.oplus.orange.loader.ClassLoaderFactory
import com.oplus.orange.plugin.InstallInfo
import com.oplus.orange.plugin.ORuntime
import com.oplus.orange.utils.FileUtil
import com.oplus.orange.utils.ReflectUtil
import com.oplus.orange.utils.toResConfig
import dalvik.system.DexClassLoader
import org.koin.core.component.KoinComponent
import java.io.File

/**
 * - 1. 加载lib中的SO
 * - 2. 加载res中的资源
 * - 3. 加载dex中的odex
 * - 4. 创建classloader
 * - 5. 反射得到具体的插件类
 * - 6. 注册插件监听器
 * - 7. 创建插件
 * - 8. 启动插件
 */
internal class ApkLauncher(
    app: Application
) : AbsLauncher(app), KoinComponent {

    /**
     * PLUGIN_CLASS and CONTAINER_CLASS are looked up through the plugin's own class loader, so
     * every plugin APK must contain classes with these exact names; LIBRARY_PATH and OPTIMIZED_DIR
     * are subdirectory names under the entity's rootDir.
     */
    companion object {
        private const val TAG = "ApkLauncher"
        private const val LIBRARY_PATH = "lib"
        private const val OPTIMIZED_DIR = "oat"
        const val PLUGIN_CLASS = "com.oplus.orange.gen.OrangeGen"
        private const val CONTAINER_CLASS = "com.oplus.orange.gen.OrangeClazzContainerGen"
    }

    /**
     * Resolved from Koin on first use, which happens only when a plugin reports an SDK code of at
     * least 107; SYNCHRONIZED makes sure the initializer runs once even if launches run
     * concurrently.
     */
    private val runtime by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoin().get<ORuntime>() }

    /**
     * Also resolved lazily; launch registers each plugin here before onCreate, and both the
     * onCreate failure path and destroy cancel it.
     */
    private val hookManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<IOrangeHookManager>()
    }

    /**
     * 创建ClassLoader
     */
    private fun createClassLoader(
        config: ResConfig,
        resPath: String,
        libPath: String,
        optPath: String
    ): DexClassLoader {
        // The host application's class loader becomes the parent, so the plugin's loader can reach
        // classes that live only in the host.
        return ClassLoaderFactory.newClassLoader(
            id = config.id,
            version = config.version,
            dexPath = resPath,
            optPath = optPath,
            libPath = libPath,
            parent = app.classLoader
        )
    }

    /**
     * 创建插件Context
     *
     * @param app 宿主Application
     * @param resId 资源ID
     * @param resPath 资源所在路径
     * @param rootDir 资源所在的根目录
     * @param classLoader 插件类加载器
     * @return PluginContext
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun createPluginContext(
        app: Application,
        resId: String,
        resPath: String,
        rootDir: String,
        classLoader: ClassLoader
    ): PluginContext? {
        val pm = app.packageManager
        // getPackageArchiveInfo returns null when the file can't be parsed as a package; the
        // caller treats a null context as a failed launch.
        val packageInfo = pm.getPackageArchiveInfo(resPath, 0) ?: return null
        val appInfo = packageInfo.applicationInfo
        appInfo ?: return null
        // An archive that was never installed carries no source path, so both source fields must
        // point at the APK for getResourcesForApplication to load the plugin's own resources.
        appInfo.sourceDir = resPath
        appInfo.publicSourceDir = resPath
        val res = pm.getResourcesForApplication(appInfo)
        LogUtil.debug(TAG, "createPluginContext with resources. host res: ${app.resources}")
        // The context receives both the host resources and the plugin resources, along with the
        // plugin class loader and the root directory.
        val mAppResources = app.resources
        return PluginContext(app, resId, classLoader, packageInfo, mAppResources, res, rootDir)
    }

    /**
     * 获取插件的路由表，此处采用反射处理
     *
     * @param classLoader 插件类加载器
     */
    @SuppressLint("PrivateApi")
    @Suppress("UNCHECKED_CAST")
    private fun getClazzContainer(classLoader: ClassLoader): List<String>? = try {
        // Collects class names from six generated methods in a fixed order: general, activity,
        // fragment, service, receiver, provider. A method that is missing, or whose result is not
        // a List, is skipped. Any exception, such as the container class being absent, makes the
        // whole result null rather than a partial list. Example: if only getActivityContainer
        // returns ["a.B"] and the rest return empty lists, the result is ["a.B"].
        val containers = ArrayList<String>()
        val containerClass = classLoader.loadClass(CONTAINER_CLASS)
        val gen = containerClass?.newInstance()
        val getClazzContainer = ReflectUtil.getMethod(containerClass, "getClazzContainer")
        val clazz = getClazzContainer?.invoke(gen) as? List<String>
        clazz?.let { containers.addAll(it) }

        val getActivity = ReflectUtil.getMethod(containerClass, "getActivityContainer")
        val activityList = getActivity?.invoke(gen) as? List<String>
        activityList?.let { containers.addAll(it) }

        val getFragment = ReflectUtil.getMethod(containerClass, "getFragmentContainer")
        val fragmentList = getFragment?.invoke(gen) as? List<String>
        fragmentList?.let { containers.addAll(it) }

        val getService = ReflectUtil.getMethod(containerClass, "getServiceContainer")
        val serviceList = getService?.invoke(gen) as? List<String>
        serviceList?.let { containers.addAll(it) }

        val getReceiver = ReflectUtil.getMethod(containerClass, "getReceiverContainer")
        val receiverList = getReceiver?.invoke(gen) as? List<String>
        receiverList?.let { containers.addAll(it) }

        val getProvider = ReflectUtil.getMethod(containerClass, "getProviderContainer")
        val providerList = getProvider?.invoke(gen) as? List<String>
        providerList?.let { containers.addAll(it) }

        containers
    } catch (e: Exception) {
        null
    }

    /**
     * 加载插件，会为插件创建单独的Context
     *
     * @param entity 实例
     * @return OPlugin
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(PackageManager.NameNotFoundException::class, ClassNotFoundException::class)
    override fun launch(entity: ResInstance): OPlugin? {
        // plugin starts as the existing service, so an entity that is already alive skips loading
        // and goes straight to the activation check with that service.
        var plugin = entity.getService()
        // Only OPlugin entities carry the class loader and context fields used below; anything
        // else returns null without touching files.
        if (entity !is OPlugin) {
            return null
        }
        var context = entity.pluginContext
        // Loading happens only for an entity that is not alive; an alive entity keeps its class
        // loader, context and service.
        if (!entity.isAlive()) {
            val contextDir = entity.rootDir
            // Example: a rootDir of "/data/res" gives "/data/res/lib" for native libraries and
            // "/data/res/oat" for optimized output.
            val libPath = "$contextDir${File.separator}$LIBRARY_PATH"
            val optPath = "$contextDir${File.separator}$OPTIMIZED_DIR"
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d(
                    "RensaLia-$TAG",
                    "launch libPath:${LogUtil.sanitize(libPath)} optPath:${LogUtil.sanitize(optPath)} entity:${LogUtil.sanitize(entity.toString())}"
                )
            }

            // The APK is made read-only before it is loaded; each failure branch below that
            // returns or rethrows calls FileUtil2.makeWritable on the same path.
            readOnly(entity.resPath)
            var classLoader = entity.classLoader
            // A fresh class loader discards any cached context, because a PluginContext is built
            // around one specific class loader and would otherwise point at the old one.
            if (classLoader == null) {
                classLoader = createClassLoader(entity.config, entity.resPath, libPath, optPath)
                entity.classLoader = classLoader
                context = null
            }
            if (context == null) {
                context = createPluginContext(
                    app,
                    entity.config.id,
                    entity.resPath,
                    entity.rootDir,
                    classLoader
                )
                entity.pluginContext = context
            }
            // If no context could be built, the entity is returned unlaunched rather than null;
            // its file is made writable again and the plugin class is never loaded.
            if (context == null) {
                LogUtil.errorSanitized(TAG, "launch $entity createPluginContext failed.")
                FileUtil2.makeWritable(entity.resPath)
                return entity
            }

            // A missing generated class throws ClassNotFoundException, which propagates to the
            // caller as this method declares.
            val pluginClass = classLoader.loadClass(PLUGIN_CLASS)
            // The generated class must have a constructor taking (String, int); here the id and
            // version come from the entity's config.
            plugin = ReflectUtil.getObjectWithParams(
                pluginClass, arrayOf(String::class.java, Int::class.java),
                arrayOf(entity.config.id, entity.config.version)
            )
            // clazzList becomes null when the container reflection fails, even if a list was
            // stored earlier.
            entity.clazzList = getClazzContainer(classLoader)

            // Only a real IPlugin is stored as the service and puts the entity in state 0;
            // otherwise the previously stored service, possibly null, is used again.
            if (plugin is IPlugin) {
                entity.setService(plugin)
                entity.state = 0
            } else {
                plugin = entity.getService()
            }
        }

        // Both a plugin and a context are required; for an entity that was already alive, context
        // is the one it stored earlier.
        if (plugin != null && context != null) {
            // onCreate runs only for an inactive IPlugin, so launching an active entity returns it
            // unchanged.
            if (!entity.isActive() && plugin is IPlugin) {
                try {
                    hookManager.setHookListener(plugin)
                    val resInfo = "Res(${entity.config.id}, ${entity.config.version})"
                    var sdkCode = 0
                    var plugInfo = ""
                    var sdkInfo = ""
                    // Plugin details are read inside their own try, so a failure here only logs a
                    // warning and leaves sdkCode at 0, which selects the two-argument onCreate.
                    // Example: 106 calls onCreate(app, context), while 107 also passes the
                    // runtime.
                    try {
                        sdkCode = plugin.getSdkCode()
                        plugInfo = "Plugin(${plugin.getId()}, ${plugin.getVersion()})"
                        sdkInfo = "Sdk(${plugin.getSdkName()}, $sdkCode)"
                        LogUtil.info(TAG, "onCreate $resInfo -> $plugInfo by $sdkInfo")
                    } catch (e: Throwable) {
                        LogUtil.warn(TAG, "onCreate $resInfo acquire info err. ${e.message}")
                    }
                    // SDK 107 起 onCreate 支持传入 runtime
                    if (sdkCode >= 107) {
                        plugin.onCreate(app, context, runtime)
                    } else {
                        plugin.onCreate(app, context)
                    }
                    // State 1 is set only after onCreate returns normally, so a throwing onCreate
                    // never leaves the entity marked as created.
                    entity.state = 1
                } catch (e: Throwable) {
                    LogUtil.error(TAG, "launch err. ${e.message}")
                    // On failure the hook listener is cancelled, the entity is closed and made
                    // writable again, then the error is rethrown to the caller.
                    hookManager.cancelHookListener(plugin)
                    entity.close()
                    FileUtil2.makeWritable(entity.resPath)
                    throw e
                }
            }
            return entity
        } else {
            // Reached when no plugin instance or context is available: the entity is closed, its
            // file is made writable, and null signals failure.
            entity.close()
            FileUtil2.makeWritable(entity.resPath)
            return null
        }
    }

    /**
     * 销毁插件
     */
    override fun destroy(entity: ResInstance): Boolean {
        // Only an active entity is torn down; if its service is not an IPlugin, false is returned
        // and the entity is left as it was.
        val plugin = entity.getService()
        if (entity.isActive()) {
            if (plugin !is IPlugin) {
                return false
            }
            // Errors from cancelling the hook or from the plugin's onDestroy are logged and
            // swallowed, and finally still runs the entity's own onDestroy.
            try {
                hookManager.cancelHookListener(plugin)
                plugin.onDestroy()
            } catch (e: Throwable) {
                LogUtil.errorSanitized(
                    TAG, "destroy $entity failed. ${e.message}"
                )
            } finally {
                entity.onDestroy()
            }
        }
        // An inactive entity counts as already destroyed, so true is returned without any calls.
        return true
    }

    /**
     * Marks a file read-only only if it is currently writable; a SecurityException is logged and
     * not rethrown, and setReadOnly's Boolean result is ignored.
     */
    private fun readOnly(path: String) {
        try {
            val file = File(path)
            if(file.canWrite()) {
                LogUtil.debug(TAG, "readOnly")
                file.setReadOnly()
            }
        } catch (e: SecurityException) {
            LogUtil.error(TAG, "readOnly err. $e")
        }
    }

    @Throws(PackageManager.NameNotFoundException::class, ClassNotFoundException::class)
    override fun launchInfo(info: InstallInfo): OPlugin? {
        val dir = File(info.installDir)
        // A missing path, or a plain file, yields null, and so does an I/O error inside list();
        // any of these returns null before a plugin is built.
        val files = if (!dir.exists() || dir.isFile) null else dir.list()
        if (files == null) {
            return null
        }
        var targetFile: String? = null
        // The first name ending in ".apk" wins, and File.list gives no ordering guarantee, so
        // which APK is chosen when there are several is not defined.
        for (file in files) {
            if (file.endsWith(".apk")) {
                targetFile = file
                break
            }
        }
        return if (targetFile == null) {
            null
        } else {
            LogUtil.infoSanitized(TAG, "launchInfo $info find $targetFile")
            val filePath = File(info.installDir, targetFile)
            // The config is filled from the install info plus the APK's length, name and SHA-256,
            // with an empty string when no hash is returned. The install directory becomes rootDir
            // and the APK's absolute path becomes resPath.
            launch(OPlugin(info.toResConfig().also {
                it.fileSize = filePath.length()
                it.fileName = targetFile
                it.fileHash = FileUtil.getSHA256(filePath, false) ?: ""
            }, info.installDir, filePath.absolutePath))
        }
    }
}
