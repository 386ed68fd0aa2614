/*
 * Configures a job to need the given network and stores the unit ids to download as an int array
 * extra under key_need_download_units.
 */
package com.oplus.aiunit.urt.base

import android.app.job.JobInfo
import android.net.NetworkRequest
import android.os.PersistableBundle

internal class NeedWifiJobCondition(
    private val networkRequest: NetworkRequest,
    private val needDownloadUnits: List<Int>
) : (JobInfo.Builder) -> Unit {
    override fun invoke(builder: JobInfo.Builder) {
        builder.run {
            setRequiredNetwork(networkRequest)
            PersistableBundle().also {
                it.putIntArray(
                    "key_need_download_units",
                    needDownloadUnits.toIntArray()
                )
                setExtras(it)
            }
        }
    }
}
