/*
 * Represents CBOR major type 7 items, each distinguished by a CborOtherEnum subtype, and serves as
 * the base for the float and simple-value classes. Equality and hashing extend the inherited tag
 * and major-type comparison with that subtype.
 */
package com.ixsalin.cryptography.util.cbor;

import java.util.Objects;

public class CborOther extends CborObject {

    /**
     * Type of the CborOther object
     * this type is described in CborOtherEnum;
     *
     * @see CborOtherEnum
     */
    private final CborOtherEnum mOtherType;

    public CborOther(CborOtherEnum otherType) {
        // -1 is the base class marker for no tag, so hasTag() reports false.
        this(otherType, -1);
    }

    public CborOther(CborOtherEnum otherType, long tag) {
        super(7, tag);
        mOtherType = otherType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof CborOther) {
            final CborOther other = (CborOther) obj;
            // Enum constants are singletons, so reference comparison is enough for the subtype.
            return super.equals(obj) && this.mOtherType == other.getOtherType();
        }
        return false;
    }

    /**
     * Get mOtherType
     *
     * @return CborOtherEnum
     */
    public CborOtherEnum getOtherType() {
        return mOtherType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mOtherType);
    }

    @Override
    public Object toJavaObject() {
        // No Java value is produced at this level; subclasses return their own.
        return null;
    }

    @Override
    public String toString() {
        return mOtherType.name();
    }
}
