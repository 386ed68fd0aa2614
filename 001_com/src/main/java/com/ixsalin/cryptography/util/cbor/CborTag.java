/*
 * Represents a CBOR tag as a standalone major-type-6 item, created with no tag of its own; the tag
 * number is held in mValue. CborObject.setTag(CborTag) copies this value onto another object.
 */
package com.ixsalin.cryptography.util.cbor;

import java.util.Objects;

public class CborTag extends CborObject {

    /**
     * Value of the tag
     */
    private final long mValue;

    public CborTag(long value) {
        super(6, -1L);
        mValue = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CborTag) {
            CborTag cborTag = (CborTag) obj;
            return super.equals(cborTag) && mValue == cborTag.mValue;
        }
        return false;
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mValue);
    }

    @Override
    public Object toJavaObject() {
        // A tag has no Java value of its own, so null is returned.
        return null;
    }

    @Override
    public String toString() {
        return "Tag(" + mValue + ")";
    }
}
