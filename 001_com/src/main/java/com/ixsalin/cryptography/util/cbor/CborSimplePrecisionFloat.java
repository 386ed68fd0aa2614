/*
 * Holds a single-precision float as a major-type-7 item whose subtype is always
 * IEEE_754_SINGLE_PRECISION_FLOAT, set by both constructors. Equality and hashing add the float to
 * the inherited tag, major type and subtype checks.
 */
package com.ixsalin.cryptography.util.cbor;

import java.util.Objects;

public class CborSimplePrecisionFloat extends CborOther {

    private final float mValue;

    public CborSimplePrecisionFloat(float value) {
        super(CborOtherEnum.IEEE_754_SINGLE_PRECISION_FLOAT);
        mValue = value;
    }

    public CborSimplePrecisionFloat(float value, long tag) {
        super(CborOtherEnum.IEEE_754_SINGLE_PRECISION_FLOAT, tag);
        mValue = value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof CborSimplePrecisionFloat) {
            final CborSimplePrecisionFloat other = (CborSimplePrecisionFloat) obj;
            // Float.compare treats NaN as equal to itself and tells 0.0f from -0.0f, unlike ==, so
            // equals agrees with the boxed value hashed below.
            return super.equals(obj) && Float.compare(this.mValue, other.mValue) == 0;
        }
        return false;
    }

    public float getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mValue);
    }

    @Override
    public String toString() {
        // A tagged value prints as tag(value), for example tag 1 with 2.5 gives 1(2.5).
        return hasTag() ? getTag() + "(" + mValue + ")" : String.valueOf(mValue);
    }

    @Override
    public Float toJavaObject() {
        return mValue;
    }
}
