/*
 * Declares the contract for a download-task manager. Tasks are set up per binder id from a request
 * and client info, then started, queried, paused and released. Further calls read progress and set
 * state by task id and model name, update written bytes, and forward Android configuration changes
 * and permission results.
 */
package download

import android.content.Context
import android.content.res.Configuration
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import app.download.request.DownloadRequest

/**
 * 负责管理下载任务
 */
interface DownloadManagerService {
    /**
     * Tasks are keyed by binderId.
     */
    fun initialize(context: Context, binderId: String, request: DownloadRequest, clientInfo: ClientInfo)
    fun start()
    fun hasTask(binderId: String): Boolean
    fun isTaskRunning(binderId: String): Boolean
    fun getDownloadTask(binderId: String): DownloadInfo?
    fun pause(binderId: String)
    fun release()

    fun attach(context: Context)
    fun getTaskProgress(taskId: Int, modelName: String): Long
    fun setTaskState(taskId: Int, modelName: String)
    fun updateProgress(context: Context, taskId: Int, bytesWritten: Long)
    fun onConfigurationChanged(newConfig: Configuration)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
