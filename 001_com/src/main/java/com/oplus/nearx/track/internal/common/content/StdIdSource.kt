/*
 * Gives the StdId from what is at hand, or through a fetch that may block.
 */
package com.oplus.nearx.track.internal.common.content

import com.oplus.nearx.track.StdId

interface StdIdSource {
    fun getStdId(): StdId?
    /**
     * 外部获取方法
     *
     * 注意：该方法被调用时，可能会引起STDID获取等阻塞
     * */
    fun fetchStdId(): StdId?
}
