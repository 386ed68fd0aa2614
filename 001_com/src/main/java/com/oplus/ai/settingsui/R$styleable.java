package com.oplus.ai.settingsui;

/** styleable definitions for class com.oplus.ai.settingsui.R*/
public final class R$styleable {
    /**
     * This class holds the styleable arrays and their offsets, and is never instantiated. Each
     * array lists attr IDs in ascending order, as obtainStyledAttributes expects. Each offset
     * indexes both that array and the TypedArray it returns. For example,
     * AIDownloadButton[AIDownloadButton_aidb_btnTextColor] is AIDownloadButton[2], which is
     * 0x7f04002e, the same value as R$attr.aidb_btnTextColor. RensaLiaDownloadButton holds seven
     * IDs, so its offsets run from 0 to 6. If an array is reordered but its offsets are not, reads
     * return the wrong attribute. The arrays and offsets are not final, so they are read at run
     * time.
     */
    private R$styleable() {}
    /** Attributes that can be used with a AIDownloadButton.
       @see #AIDownloadButton_aidb_btnBgColor
       @see #AIDownloadButton_aidb_btnText
       @see #AIDownloadButton_aidb_btnTextColor
       @see #AIDownloadButton_aidb_btnTextSize
     */
    public static int[] AIDownloadButton = {
        0x7f04002c, 0x7f04002d, 0x7f04002e, 0x7f04002f
    };
    /**
      <p>This symbol is the offset where the {@link R$attr#aidb_btnBgColor}
      attribute's value can be found in the {@link #AIDownloadButton} array.
      @attr name com.oplus.ai.settingsui:aidb_btnBgColor
    */
    public static int AIDownloadButton_aidb_btnBgColor = 0;
    /**
      <p>This symbol is the offset where the {@link R$attr#aidb_btnText}
      attribute's value can be found in the {@link #AIDownloadButton} array.
      @attr name com.oplus.ai.settingsui:aidb_btnText
    */
    public static int AIDownloadButton_aidb_btnText = 1;
    /**
      <p>This symbol is the offset where the {@link R$attr#aidb_btnTextColor}
      attribute's value can be found in the {@link #AIDownloadButton} array.
      @attr name com.oplus.ai.settingsui:aidb_btnTextColor
    */
    public static int AIDownloadButton_aidb_btnTextColor = 2;
    /**
      <p>This symbol is the offset where the {@link R$attr#aidb_btnTextSize}
      attribute's value can be found in the {@link #AIDownloadButton} array.
      @attr name com.oplus.ai.settingsui:aidb_btnTextSize
    */
    public static int AIDownloadButton_aidb_btnTextSize = 3;
    /** Attributes that can be used with a RensaLiaDownloadButton.
       @see #RensaLiaDownloadButton_adbTextColor
       @see #RensaLiaDownloadButton_adbTextSize
       @see #RensaLiaDownloadButton_bgColor
       @see #RensaLiaDownloadButton_curProgress
       @see #RensaLiaDownloadButton_downBgColor
       @see #RensaLiaDownloadButton_downSecBgColor
       @see #RensaLiaDownloadButton_maxProgress
     */
    public static int[] RensaLiaDownloadButton = {
        0x7f040029, 0x7f04002a, 0x7f04008a, 0x7f040352,
        0x7f040385, 0x7f040386, 0x7f040534
    };
    /**
      <p>This symbol is the offset where the {@link R$attr#adbTextColor}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:adbTextColor
    */
    public static int RensaLiaDownloadButton_adbTextColor = 0;
    /**
      <p>This symbol is the offset where the {@link R$attr#adbTextSize}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:adbTextSize
    */
    public static int RensaLiaDownloadButton_adbTextSize = 1;
    /**
      <p>This symbol is the offset where the {@link R$attr#bgColor}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:bgColor
    */
    public static int RensaLiaDownloadButton_bgColor = 2;
    /**
      <p>This symbol is the offset where the {@link R$attr#curProgress}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:curProgress
    */
    public static int RensaLiaDownloadButton_curProgress = 3;
    /**
      <p>This symbol is the offset where the {@link R$attr#downBgColor}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:downBgColor
    */
    public static int RensaLiaDownloadButton_downBgColor = 4;
    /**
      <p>This symbol is the offset where the {@link R$attr#downSecBgColor}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:downSecBgColor
    */
    public static int RensaLiaDownloadButton_downSecBgColor = 5;
    /**
      <p>This symbol is the offset where the {@link R$attr#maxProgress}
      attribute's value can be found in the {@link #RensaLiaDownloadButton} array.
      @attr name com.oplus.ai.settingsui:maxProgress
    */
    public static int RensaLiaDownloadButton_maxProgress = 6;
}
