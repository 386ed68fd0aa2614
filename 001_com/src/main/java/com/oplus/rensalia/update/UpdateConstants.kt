/*
 * Shared numeric settings for update scheduling: push delay, download retry interval and progress
 * ceiling.
 */
package com.oplus.rensalia.update

object UpdateConstants {

    /**
     * OPUSH随机延迟时长
     */
    const val OPUSH_RANDOM_DELAY_TIME: Int =5

    /**
     * 配置文件下载失败时的重试间隔，单位：分钟
     */
    const val DEFAULT_CONFIG_RETRY_DELAY_MINUTE: Int = 5

    const val MAX_PROGRESS: Int = 100
}
