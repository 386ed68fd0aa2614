/*
 * Maps each custom view attribute name to its integer resource ID. The same IDs appear again in
 * the R$styleable arrays, where the values a layout sets for them are read by offset.
 */
package com.oplus.ai.settingsui;

/** attr definitions for class com.oplus.ai.settingsui.R*/
public final class R$attr {
    /**
     * The constructor is private, so no code outside this class can create an instance; only the
     * static fields are read.
     */
    private R$attr() {}
    /** 文字颜色
     */
    public static int adbTextColor = 0x7f040029;
    /** 文字大小
     */
    public static int adbTextSize = 0x7f04002a;
    /** 按钮背景颜色
     */
    public static int aidb_btnBgColor = 0x7f04002c;
    /** 按钮文字
     */
    public static int aidb_btnText = 0x7f04002d;
    /** 按钮文字颜色
     */
    public static int aidb_btnTextColor = 0x7f04002e;
    /** 按钮文字大小
     */
    public static int aidb_btnTextSize = 0x7f04002f;
    /** 背景颜色
     */
    public static int bgColor = 0x7f04008a;
    /** 当前进度
     */
    public static int curProgress = 0x7f040352;
    /** 正在下载的背景色
     */
    public static int downBgColor = 0x7f040385;
    /** 下载的进度的背景颜色
     */
    public static int downSecBgColor = 0x7f040386;
    /** 最大值
     */
    public static int maxProgress = 0x7f040534;
}
