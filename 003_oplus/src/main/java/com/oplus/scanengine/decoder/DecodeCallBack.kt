/*
 * Callback for decode outcomes: onFailed carries no data, and onResult carries a list of
 * QBarScanResult.
 */
package com.oplus.scanengine.decoder

import com.oplus.scanengine.common.data.QBarScanResult

import java.util.ArrayList

/**
 * @description: code对外的解码接口
 **/

interface DecodeCallBack {
    fun onFailed()
    fun onResult(results: ArrayList<QBarScanResult>)
}
