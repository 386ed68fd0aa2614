/*
 * Stand-in for the cloud config SDK's update progress com.heytap.nearx.tangramconfig.bean.CheckupdateInfo,
 * which no registry serves: the config codes an update asked for and its progress in percent.
 */
package com.heytap.nearx.tangramconfig.bean

class CheckupdateInfo(private val reqUpdateList: List<String>, private val progress: Int) {
    fun getReqUpdateList(): List<String> = reqUpdateList

    fun getProgress(): Int = progress
}
