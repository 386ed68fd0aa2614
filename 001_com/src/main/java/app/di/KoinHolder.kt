package app.di

import org.koin.core.Koin

/**
 * 单例持有者，用于存储全局Koin实例，提供对全局Koin的访问。
 *
 * 该类维护一个可空属性来存储指定的 Koin 实例。
 */
object KoinHolder {
    /**
     * Stays null until assigned; readers must handle the unset case.
     */
    @JvmField
    var koin: Koin? = null
}
