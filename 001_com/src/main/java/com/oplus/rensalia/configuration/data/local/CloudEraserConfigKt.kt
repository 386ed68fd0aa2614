/*
 * Holds the lazily created store under which CloudEraserConfig keeps a host name per region.
 */
@file:JvmName("CloudEraserConfigKt")

package com.oplus.rensalia.configuration.data.local

import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

internal val eraserKV: KeyValueStore by lazy { OKVRW.getRW("GlobalUrlHost") }
