/*
 * Stand-in for the cloud config SDK's plugin file source com.heytap.nearx.tangramconfig.impl.EntityPluginFileProvider,
 * which no registry serves: the provider of configs delivered as plugin packages. The host asks for
 * no such config, so the controller makes none.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.EntityProvider
import java.io.File

abstract class EntityPluginFileProvider : EntityProvider<File>
