package app.config.nearx

import com.heytap.nearx.tangramconfig.observable.Observable
import com.oplus.rensalia.mdp.data.NearXOaaConfig

/**
 * Nullable stream of nullable values; callers must check both levels.
 */
interface OaaConfigSource {

    /**
     * 获取 OAA 配置信息流。
     * @return 包含 NearXOaaConfig 的 Observable 流。
     */
    val data: Observable<NearXOaaConfig?>?
}
