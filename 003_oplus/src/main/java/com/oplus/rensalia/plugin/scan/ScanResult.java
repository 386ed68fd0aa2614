/*
 * Holds the two outputs of one scan, a decode list and a detection list, behind getters and
 * setters. An instance is passed into IEngine's run methods as the result holder, and toString
 * prints both lists for logging.
 */
package com.oplus.rensalia.plugin.scan;

import com.oplus.scanengine.common.data.DetectData;
import com.oplus.scanengine.common.data.QBarScanResult;

import java.util.ArrayList;

/**
 * 封装扫描结果
 */
public final class ScanResult {

    /**
     * Both lists stay null until their setters run. The setters keep the given list reference, so
     * later changes to that list show here.
     */
    private ArrayList<QBarScanResult> decodeResult;

    private ArrayList<DetectData> detectResult;

    public final ArrayList<QBarScanResult> getDecodeResult() {
        return decodeResult;
    }

    public final ArrayList<DetectData> getDetectResult() {
        return detectResult;
    }

    public final void setDecodeResult(ArrayList<QBarScanResult> decodeResult) {
        this.decodeResult = decodeResult;
    }

    public final void setDetectResult(ArrayList<DetectData> detectResult) {
        this.detectResult = detectResult;
    }

    @Override
    public String toString() {
        return "detectResult: " + detectResult + "\n" +
                "decodeResult: " + decodeResult;
    }
}
