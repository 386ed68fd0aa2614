/*
 * Pairs an integer track type with a system property name string.
 */
package com.oplus.nearx.track

data class TrackTypeBean(val trackType: Int, val systemProperty: String)
