/*
 * Debug action names, each a DumpTag constant.
 */
package com.oplus.rensalia.dump

import dump.registry.DumpTag

enum class DebugTag : DumpTag {
    SET_WLAN_AUTO_DOWNLOAD_STATUS,
    RESET_JOB_DELAY,
    FORCE_SET_AUTO_DOWNLOAD,
    CHANGE_AIBOOST_PARAS,
    DOWNLOAD_TEST,
    SET_ALL_UPDATE_FLAG,
    GET_ALL_UPDATE_STATUS
}
