/*
 * Stand-in for the cloud config SDK's subscription hook com.heytap.nearx.tangramconfig.observable.OnSubscribe,
 * which no registry serves: called with each new subscriber of a created stream.
 */
package com.heytap.nearx.tangramconfig.observable

import kotlin.jvm.functions.Function1

interface OnSubscribe<T> {
    fun call(subscriber: Function1<T, Unit>)
}
