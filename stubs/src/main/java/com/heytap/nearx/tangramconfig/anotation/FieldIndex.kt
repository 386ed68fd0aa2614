/*
 * Stand-in for the cloud config SDK's field marker com.heytap.nearx.tangramconfig.anotation.FieldIndex,
 * which no registry serves: the position of a field in a config entry.
 */
package com.heytap.nearx.tangramconfig.anotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class FieldIndex(val index: Int)
