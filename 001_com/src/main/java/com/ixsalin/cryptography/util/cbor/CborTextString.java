package com.ixsalin.cryptography.util.cbor;

import java.util.Objects;

/**
 * Major type 3 UTF-8 text. It can be flagged as chunked for indefinite length encoding.
 */
public class CborTextString extends CborObject {

    /**
     * Printed in place of a null value.
     */
    private static final String NULL = "null";
    /**
     * True if the UTF-8 string is an indefinite length, otherwise is false.
     */
    private boolean mChunked = false;
    /**
     * String data
     */
    private final String mValue;

    public CborTextString(String value) {
        this(value, -1L);
    }

    public CborTextString(String value, long tag) {
        super(3, tag);
        this.mValue = value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof CborTextString) {
            final CborTextString other = (CborTextString) obj;
            // The chunked flag is part of equality. The same text in definite and indefinite form
            // is therefore not equal.
            return mChunked == other.mChunked && super.equals(obj) &&
                    Objects.equals(mValue, other.mValue);
        }
        return false;
    }

    /**
     * Get value
     * @return String
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // A null value hashes to 0 regardless of tag or chunked flag.
        if (mValue != null) {
            int hashCode = Objects.hash(super.hashCode(), mChunked);
            // The string hash is added to the combined hash, and int overflow simply wraps.
            hashCode += mValue.hashCode();
            result = hashCode;
        }
        return result;
    }

    /**
     * Check if UTF-8 String is an indefinite length.
     *
     * @return True if The CBOR object is an indefinite length
     */
    public boolean isChunked() {
        return mChunked;
    }

    /**
     * Set if the string is chunked
     *
     * @param chunkedValue True if the string is going to be used on indefinite length
     *                     encoding
     * @return This object
     */
    public CborTextString setChunked(boolean chunkedValue) {
        mChunked = chunkedValue;
        // Returns this for chaining, for example new CborTextString("a").setChunked(true).
        return this;
    }

    @Override
    public String toJavaObject() {
        return mValue;
    }

    @Override
    public String toString() {
        if (mValue == null) {
            return NULL;
        }
        // A tagged string prints as tag("text"). For example, tag 32 with "x" gives 32("x").
        return hasTag()
            ? getTag() + "(\"" + mValue + "\")"
            : "\"" + mValue + "\"";
    }
}
