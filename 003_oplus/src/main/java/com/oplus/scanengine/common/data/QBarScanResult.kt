/*
 * Carries one decoded barcode: its trimmed text, format, score, bounding rectangle, optional
 * source image and byte entity, plus camera, zoom and state fields that callers assign directly.
 * Each constructor fills a different subset of these, and the rest keep their defaults or stay
 * uninitialized.
 */
package com.oplus.scanengine.common.data

import android.graphics.Bitmap
import android.graphics.Rect

open class QBarScanResult {

    var currentState: Pair<Int, Boolean> = 0 to false

    var isFromCamera: Boolean = false

    var decodeImg: Bitmap? = null

    var byteArrayEntity: ByteArrayEntity? = null

    /**
     * mShowResult, mScanType and mRect are lateinit, so reading one that no constructor or setter
     * has assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mShowResult: String

    var mScore: Float = 0.0f

    lateinit var mScanType: BarcodeFormat

    var width: Int = 0

    var height: Int = 0

    lateinit var mRect: Rect

    var mMaxZoomValue: Int = 0

    constructor()

    /**
     * Used for failure results. It sets all three lateinit fields, with empty text and a zero-size
     * rectangle, so toString can run.
     */
    constructor(error: BarcodeFormat) {
        mShowResult = ""
        mScanType = error
        mRect = Rect(0, 0, 0, 0)
    }

    /**
     * This constructor leaves mRect unset, so setRect must run before toString, which calls
     * mRect.toShortString().
     */
    constructor(bitmap: Bitmap?, text: String, barcodeFormat: BarcodeFormat) {
        this.decodeImg = bitmap
        // Every constructor that takes text trims it, so whitespace around decoded text does not
        // reach mShowResult.
        mShowResult = text.trim()
        mScanType = barcodeFormat
    }

    constructor(
        bitmap: Bitmap?,
        text: String,
        barcodeFormat: BarcodeFormat,
        rect: Rect
    ) {
        this.decodeImg = bitmap
        mShowResult = text.trim()
        mScanType = barcodeFormat
        mRect = rect
    }

    constructor(
        bitmap: Bitmap?,
        entity: ByteArrayEntity?,
        text: String,
        barcodeFormat: BarcodeFormat,
        score: Float,
        rect: Rect
    ) {
        this.decodeImg = bitmap
        this.byteArrayEntity = entity
        mShowResult = text.trim()
        mScanType = barcodeFormat
        mScore = score
        mRect = rect
    }

    constructor(text: String, barcodeFormat: BarcodeFormat) {
        mShowResult = text.trim()
        mScanType = barcodeFormat
    }

    constructor(text: String, barcodeFormat: BarcodeFormat, score: Float, rect: Rect) {
        mShowResult = text.trim()
        mScanType = barcodeFormat
        mScore = score
        mRect = rect
    }

    constructor(text: String, barcodeFormat: BarcodeFormat, rect: Rect) {
        mShowResult = text.trim()
        mScanType = barcodeFormat
        mRect = rect
    }

    fun setRect(rect: Rect) {
        mRect = rect
    }

    fun setScore(score: Float) {
        mScore = score
    }

    override fun toString(): String {
        return StringBuilder("showResult:").append(this.mShowResult).append(", scanType:")
            .append(this.mScanType).append(", rect:").append(this.mRect.toShortString()).toString()
    }
}
