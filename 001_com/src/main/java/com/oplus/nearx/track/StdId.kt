/*
 * Nullable duid and ouid strings held together as one value.
 */
package com.oplus.nearx.track

data class StdId(val duid: String?, val ouid: String?)
