/*
 * Stand-in for the cloud config SDK's update observer com.heytap.nearx.tangramconfig.impl.AbsConfigUpdateOberver,
 * which no registry serves: hosts override the callbacks they need.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo

abstract class AbsConfigUpdateOberver {
    open fun onCheckUpdateStatus(status: CheckUpdateStatus) {
    }

    open fun onConfigUpdateProgress(checkupdateInfo: CheckupdateInfo, configVersionInfo: ConfigVersionInfo) {
    }
}
