package app.singleton

import marker.SingletonMarker

/**
 * SingletonMarker 的单例实现
 */
object SingletonHolder : SingletonMarker
