package com.oplus.scanengine.detector

import com.oplus.scanengine.common.data.DetectData

/**
 * DetectCallBack
 *
 * define the function method to return detect result param to UI reference
 * */
interface DetectCallBack {
    /**
     * The results list holds the detect data returned to the UI.
     */
    fun onSuccess(results: ArrayList<DetectData>)
    fun onFailed()
}
