package com.oplus.rensalia.downloadmanager.data

import androidx.annotation.Keep

@Keep
class AIFile {
    //unit id
    var unitId: Int = 0
    //unit version
    var unitVersion: Long = 0
    //unit publish version
    var publishVersion: Long = 0
    //model type
    var unitType: String = ""
    //model file name
    var fileName: String = ""
    //model download url
    var fileUrl: String = ""
    //model download url for high speed
    var fileUrlHighSpeed: String = ""
    //model file size in bytes
    var fileSize: Long = 0
    //model file hash
    var fileHash: String = ""
    //parent oax id
    var oaxId: Int = 0
    //parent oax version
    var oaxVersion: Long = 0
    //parent oax type
    var oaxType: String = ""
    //parent oax sub type
    var oaxSubType: String = ""
    //parent oax auto download priority
    var autoDownloadPriority: Int = -1;

    /**
     * The task id is unit id and unit version joined by a dash, e.g. unitId 12 and unitVersion 3
     * give "12-3". Two files with the same id and version share one task id.
     */
    fun getTaskId(): String {
        return "$unitId-$unitVersion"
    }


    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("AIFile(")
        sb.append("unitId=$unitId, ")
        sb.append("unitVersion=$unitVersion, ")
        sb.append("publishVersion=$publishVersion, ")
        sb.append("unitType='$unitType', ")
        sb.append("fileName='$fileName', ")
        sb.append("fileUrl='$fileUrl', ")
        sb.append("fileUrlHighSpeed='$fileUrlHighSpeed', ")
        sb.append("fileSize=$fileSize, ")
        sb.append("fileHash='$fileHash', ")
        sb.append("oaxId=$oaxId, ")
        sb.append("oaxVersion=$oaxVersion, ")
        sb.append("oaxType='$oaxType', ")
        sb.append("oaxSubType='$oaxSubType'， ")
        sb.append("autoDownloadPriority=${autoDownloadPriority}")
        sb.append(")")
        return sb.toString()
    }
}
