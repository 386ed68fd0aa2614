package callback

import com.oplus.rensalia.configuration.data.UnitRunningConfig

/**
 * @brief 通知信息监听
 */
interface RunningConfigListener {
    /**
     * 指定unit状态变更回调
     * @param unitRunningConfig unit信息
     * @param changeState 新的状态
     */
    fun onStateChanged(
        unitRunningConfig: UnitRunningConfig,
        changeState: Int,
    )

    /**
     * 指定unit配置变更回调
     * @param unitRunningConfig unit信息
     */
    fun onConfigUpdated(unitRunningConfig: UnitRunningConfig)
}
