/*
 * Lists the kinds a parsed scan result can take, from contact, link and network formats to
 * app-specific codes, with NONE among them.
 */
package com.oplus.scanengine.common.data;

public enum ParsedResultType {
    ADDRESSBOOK,
    EMAIL_ADDRESS,
    PRODUCT,
    URI,
    TEXT,
    GEO,
    TEL,
    SMS,
    CALENDAR,
    WIFI,
    ISBN,
    VIN,
    WECHAT,
    QQ,
    ALIPAY,
    MULTI,
    MEITUAN,
    TAOBAO,
    JINGDONG,
    PINDUODUO,
    TENCENT,
    DOUYIN,
    NONE,
    MOBIKE,
    QINGJU,
    BARCODE,
    UNIONPAY,
    UPI,
    INSECURITY,
    CAMERA_TEXT,
    FIDO;

}
