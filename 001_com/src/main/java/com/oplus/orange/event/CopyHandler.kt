/*
 * Copies a resource's source file into its per-version resource directory, then checks size and
 * hash before recording the outcome, as one link in an event handler chain. handle resolves the id
 * and current install configuration. processCopyRequest then decides whether a copy is needed at
 * all. performCopyOperation either links a file already under the resource root or moves or copies
 * it from elsewhere. verify answers through a callback that marks the state copied or COPY_FAILED
 * and sets copyResult on the shared HandleResult, and the next handler runs only when copyResult
 * ends true.
 */
package com.oplus.orange.event

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.OError
import com.oplus.orange.config.HandleResult
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import com.oplus.orange.interfaceorangeres.IOrangeResStateManager
import com.oplus.orange.utils.FileUtil
import download.DownloadManagerService
import org.koin.core.component.inject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale

internal class CopyHandler : EventHandler() {

    /**
     * Injected lazily through Koin, so each dependency is resolved on first use rather than at
     * construction.
     */
    private val configQuery: IOrangeResConfigQuery by this.inject()
    private val stateManager: IOrangeResStateManager by this.inject()
    private val pathProvider: IOrangeResPathProvider by this.inject()
    private val downloadManager: DownloadManagerService by this.inject()

    override fun handle(event: Event, result: HandleResult) {
        // The id in the event's ResConfig wins; resId is used only when info or its id is null.
        val id = event.info?.id ?: event.resId

        if (id == null) {
            result.copyResult = false
            result.error = OError(30, "resId is null")
            LogUtil.errorSanitized(TAG, result.error.toString())
            return
        }

        // Without a current install configuration there is nothing to copy from, so the request
        // fails with code 30 and the chain stops.
        val curInstalls = configQuery.getCurInstallConfiguration(id)
        if (curInstalls == null) {
            result.copyResult = false
            result.error = OError(30, "not found configurations for $id")
            LogUtil.errorSanitized(TAG, result.error.toString())
            return
        }
        processCopyRequest(id, curInstalls, result)
        // Only a successful copy, or one skipped as unnecessary, passes the event on to the next
        // handler.
        if (result.copyResult) {
            super.handle(event, result)
        }
    }

    private fun processCopyRequest(
        id: String,
        curInstalls: InstallConfiguration,
        result: HandleResult
    ){
        // A negative state id or UNINSTALLED forces the target to be replaced; REGISTERED also
        // leads to a copy, but without override.
        val needOverride = curInstalls.state.id < 0 || curInstalls.state == InstallState.UNINSTALLED
        // Any other state is taken as already copied, so success is reported without touching
        // files.
        if (curInstalls.state != InstallState.REGISTERED && !needOverride) {
            result.copyResult = true
            return
        }
        // A missing source or null source path maps to error 31 and any other exception to 30;
        // both also set the state to COPY_FAILED.
        try {
            performCopyOperation(id, curInstalls, needOverride, result)
        } catch (e: FileNotFoundException) {
            handleCopyException(id, result, OError(31, e.message))
        } catch (e: Exception) {
            handleCopyException(id, result, OError(30, e.message))
        }
        LogUtil.debugSanitized(
            TAG, "handle copy [$id, ${curInstalls.version}]. ${result.error}"
        )
    }

    private fun performCopyOperation(
        id: String,
        curInstalls: InstallConfiguration,
        needOverride: Boolean,
        result: HandleResult
    ){
        LogUtil.debugSanitized(TAG, "handle before copy curInstalls:$curInstalls needOverride:$needOverride")
        // Destructuring uses the first three component functions of InstallConfiguration in
        // declaration order, so reordering its properties changes these values.
        val (resId, version, resName) = curInstalls
        val subInstallDir = curInstalls.subInstallDir
        // Thrown as FileNotFoundException so that processCopyRequest reports it with error 31.
        val sourcePath = curInstalls.sourcePath ?: throw FileNotFoundException("sourcePath is null")
        val resDir = pathProvider.getResDir(resId, version, subInstallDir)

        // Keeps only the last path segment, e.g. "fonts/a/b.ttf" becomes "b.ttf"; a name without a
        // slash is used as is.
        val name = resName.let {
            val lastIndex = it.lastIndexOf("/")
            if(lastIndex != -1) it.substring(lastIndex + 1) else it
        }
        var copyPath:String
        createTargetDirectory(resDir)
        // Sources already under the resource root are linked rather than duplicated; everything
        // else is moved or copied.
        if(sourcePath.startsWith(pathProvider.orangeResDirPath)) {
           copyPath = createSymlinkForPreinstalledFile(sourcePath, resDir, name, needOverride)
        } else {
           copyPath = copyFileToTarget(
                id, version, sourcePath, resDir, name, needOverride
            )
        }
        // The callback runs synchronously inside verify, so result is final when this method
        // returns.
        verify(curInstalls, copyPath) { verified, sourceSize, sourceHash ->
            if (!verified) {
                stateManager.checkAndUpdateCurState(id, InstallState.COPY_FAILED)
                result.copyResult = false
                result.error = OError(32, "verify failed [$sourceSize, $sourceHash]")
            } else {
                // Records the copy path with the measured size and hash rather than the configured
                // ones.
                stateManager.copied(id, copyPath, sourceSize, sourceHash);
                result.copyResult = true
            }
        }

    }

    private fun createTargetDirectory(dstDir: String) {
        val targetDir = File(dstDir)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
    }

    private fun createSymlinkForPreinstalledFile(
        sourcePath: String,
        dstDir: String,
        name: String,
        needOverride: Boolean
    ): String {
        // 创建软链接
        LogUtil.debugSanitized(TAG, "createSymlinkForPreinstalledFile create symlink: $sourcePath dstDir:$dstDir name:$name")
        val source = File(sourcePath)
        // Returns an empty path instead of throwing, so this case never reaches the
        // FileNotFoundException handler.
        if (!source.exists()) {
            LogUtil.errorSanitized(TAG, "Source file does not exist: $sourcePath")
            return ""
        }
        val dst = File(dstDir, name)
        // The existing target is removed only when overriding; otherwise createSymlink is called
        // with it still in place.
        if (dst.exists() && needOverride) {
            FileUtil2.deleteRecursively(dst)
        }
        FileUtil2.createSymlink(source, dst)
        return dst.absolutePath
    }


    private fun copyFileToTarget(
        id: String,
        version: Int,
        sourcePath: String,
        dstDir: String,
        name: String,
        needOverride: Boolean
    ): String {
        val dst = File(dstDir, name)
        LogUtil.debug(TAG, "copyFileToTarget: target file exist: ${dst.exists()}")
        FileUtil.writeable(dst)
        // Any existing target is deleted first, whatever needOverride says.
        if (dst.exists()) {
            FileUtil.deleteFile(dst.absolutePath)
            LogUtil.debug(TAG, "copyFileToTarget: deleteFile target exists: ${dst.exists()}")
        }
        if (!dst.exists() || (dst.exists() && needOverride)) {
            LogUtil.debug(TAG, "target canWrite: ${dst.canWrite()}")
            // Files in the app's private Download folder are moved with renameTo, falling back to
            // a byte copy if the rename fails, and setTaskState is called in both cases.
            if(isPrivateDownloadFile(sourcePath)) {
                val privateFile = File(sourcePath)
                val success = privateFile.renameTo(dst)
                LogUtil.debugSanitized(TAG, "rename file ${dst.name}, success:$success, source file exits: ${privateFile.exists()}")
                if(!success) {
                    copyFile(dst, sourcePath)
                }
                downloadManager.setTaskState(version, id)
            } else {
                copyFile(dst, sourcePath)
            }
        }
        return dst.absolutePath
    }

    private fun handleCopyException(
        id: String,
        result: HandleResult,
        error: OError
    ) {
        stateManager.checkAndUpdateCurState(id, InstallState.COPY_FAILED)
        result.copyResult = false
        result.error = error
    }


    /**
     * Streams the whole source into dst, truncating any existing content; use closes both streams
     * even when copying throws.
     */
    private fun copyFile(dst: File, sourcePath: String) {
        FileOutputStream(dst).use { out ->
            FileInputStream(sourcePath).use { input ->
                input.copyTo(out)
            }
        }
        LogUtil.debugSanitized(TAG, "copy file ${dst.name}")
    }

    private fun isPrivateDownloadFile(sourcePath: String): Boolean {
        // Matches by plain string prefix on filesDir followed by the Download folder name.
        return sourcePath.startsWith(BaseApplication.getApplication().filesDir.absolutePath + File.separator + "Download")
    }

    /**
     * Callback arguments are (verified, size, hash): a missing or non-regular file gives (false,
     * 0, null), a size mismatch gives the actual size with a null hash, and a hash mismatch gives
     * both actual values.
     */
    private fun verify(conf: InstallConfiguration, copyPath: String, result: (Boolean, Long, String?) -> Unit) {
        val file = File(copyPath)
        val exists = file.exists() && file.isFile();
        if (!exists) {
            result(false, 0, null);
            return;
        }
        val size = file.length();
        val sourceSize = conf.sourceSize;
        // A configured size of zero or less skips this check; e.g. sourceSize 1024 against a
        // 1000-byte file fails.
        if (sourceSize > 0 && sourceSize != size) {
            LogUtil.error(TAG, "verify ${conf.id} failed for size. $sourceSize != $size");
            result(false, size, null);
            return;
        }
        val hash = FileUtil.getSHA256(file, false);
        // An empty configured hash skips this check; otherwise letter case is ignored, and a null
        // computed hash fails when a hash is expected.
        if (conf.sourceHash.isNotEmpty() && conf.sourceHash.uppercase(Locale.ROOT) != hash?.uppercase(Locale.ROOT)) {
            LogUtil.error(TAG, "verify ${conf.id} failed for hash.");
            result(false, size, hash);
            return;
        }
        result(true, size, hash);
    }
    companion object {
        private const val TAG: String = "CopyHandler"
    }
}
