package com.oplus.scanengine.common.data;

/**
 * Formats of a scan result: the ZXing symbologies the decoder reads, under ZXing's names, then the
 * scan engine's own results (an error, a code type only guessed by the detector, and the private
 * codes that are returned without being decoded).
 */
public enum BarcodeFormat {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    PDF_417,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E,
    ERROR_FORMAT,
    MAYBE_ONE_FORMAT,
    MAYBE_TWO_FORMAT,
    MAYBE_PRIVATE_FORMAT,
    PRIVATE_CODE_WX,
    PRIVATE_CODE_DY,
    PRIVATE_CODE_ALIPAY,
    PRIVATE_CODE_TB
}
