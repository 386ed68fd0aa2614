/*
 * Represents a CBOR simple value, keeping both the raw number and its CborSimpleValueEnum
 * classification. The int constructors choose the subtype by size, while the enum constructors
 * always use SIMPLE_VALUE. Only TRUE and FALSE map to Java objects, and equality compares the raw
 * number.
 */
package com.ixsalin.cryptography.util.cbor;

public class CborSimpleValue extends CborOther {
    private final CborSimpleValueEnum mSimpleValue;
    private final int mValue;

    public CborSimpleValue(int value) {
        // Any value up to 23, negatives included, gets SIMPLE_VALUE; for example 20 gives
        // SIMPLE_VALUE and 32 gives SIMPLE_VALUE_FOLLOWING_BYTE.
        super(value <= 23
                ? CborOtherEnum.SIMPLE_VALUE
                : CborOtherEnum.SIMPLE_VALUE_FOLLOWING_BYTE);
        mSimpleValue = CborSimpleValueEnum.getType(value);
        mValue = value;
    }

    public CborSimpleValue(int value, long tag) {
        this(value);
        // The base constructor stored -1 first; the given tag then replaces it and goes through
        // setTag's validity check.
        setTag(tag);
    }

    public CborSimpleValue(CborSimpleValueEnum simpleValue) {
        super(CborOtherEnum.SIMPLE_VALUE);
        mValue = simpleValue.getValue();
        mSimpleValue = simpleValue;
    }

    public CborSimpleValue(CborSimpleValueEnum simpleValue, long tag) {
        this(simpleValue);
        setTag(tag);
    }

    public CborSimpleValueEnum getSimpleValueType() {
        return mSimpleValue;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public Object toJavaObject() {
        if (mSimpleValue == CborSimpleValueEnum.TRUE) {
            return Boolean.TRUE;
        }
        // Every other classification returns null.
        return mSimpleValue == CborSimpleValueEnum.FALSE ? Boolean.FALSE : null;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals already requires a CborOther with equal tag, major type and subtype; the
        // instanceof check guards the cast below.
        if (!super.equals(obj) || !(obj instanceof CborSimpleValue)) {
            return false;
        }
        // The classification itself is not compared, only the raw number.
        return mValue == ((CborSimpleValue) obj).mValue;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + mValue;
    }

    @Override
    public String toString() {
        if (mSimpleValue == CborSimpleValueEnum.RESERVED
                || mSimpleValue == CborSimpleValueEnum.UNASSIGNED) {
            // Reserved and unassigned numbers have no name of their own, so they print as
            // simple(n) with the raw number.
            return "simple(" + mValue + ")";
        }
        return mSimpleValue.toString();
    }
}
