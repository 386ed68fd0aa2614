package app.config.nearx

import com.heytap.nearx.tangramconfig.observable.Observable
import com.oplus.rensalia.mdp.data.NearXEngineConfig

/**
 * Callers must handle a null stream as well as null emitted values.
 */
interface EngineConfigSource {
    /**
     * 获取引擎配置信息流。
     * @return 包含 NearXEngineConfig 的 Observable 流。
     */
    val data: Observable<NearXEngineConfig?>?
}
