package app.config.nearx

import com.heytap.nearx.tangramconfig.observable.Observable

import java.io.File

/**
 * Both the returned stream and each emitted file may be null.
 */
interface FileSource {
    /**
     * 观察文件变化的流。
     * @return 包含 File 对象的 Observable 流。
     */
    fun observeFile(): Observable<File?>?
}
