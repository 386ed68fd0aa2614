/*
 * Stand-in for the cloud config SDK's version record com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo,
 * which no registry serves: the version of each config code an update touched.
 */
package com.heytap.nearx.tangramconfig.bean

class ConfigVersionInfo(val versions: Map<String, Int>)
