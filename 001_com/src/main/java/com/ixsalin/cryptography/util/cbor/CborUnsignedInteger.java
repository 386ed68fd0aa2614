package com.ixsalin.cryptography.util.cbor;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Major type 0 item. The value is held as a BigInteger so numbers above Long.MAX_VALUE fit.
 */
public class CborUnsignedInteger extends CborObject {
    private static final int DECIMAL = 10;
    /**
     * Internal value of the major type
     */
    private final BigInteger mValue;

    public CborUnsignedInteger(BigInteger value) {
        // -1 marks the object as untagged. These constructors take an int tag, while setTag(long)
        // accepts wider values afterwards.
        this(value, -1);
    }

    public CborUnsignedInteger(long value) {
        this(value, -1);
    }

    public CborUnsignedInteger(BigInteger value, int tag) {
        super(0, tag);
        this.mValue = value;
    }

    public CborUnsignedInteger(long value, int tag) {
        this(BigInteger.valueOf(value), tag);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof CborUnsignedInteger) {
            final CborUnsignedInteger other = (CborUnsignedInteger) obj;
            // BigInteger.equals compares numeric value, so 5 from the long and BigInteger
            // constructors is equal.
            return super.equals(obj) && mValue.equals(other.mValue);
        }
        return false;
    }

    public BigInteger getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mValue);
    }

    /**
     * Generate a java object.
     * @return An Integer if the value fits in an int, a Long if it fits in a long,
     *         otherwise the BigInteger value itself.
     */
    @Override
    public Object toJavaObject() {
        // The number fits in a long
        if (mValue.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0
                && (mValue.compareTo(BigInteger.valueOf(Long.MIN_VALUE))
                >= 0)) {
            // The number fits in an int
            if (mValue.compareTo(BigInteger.valueOf(Integer.MAX_VALUE))
                    <= 0 && mValue.compareTo(BigInteger.valueOf(Integer.MIN_VALUE))
                    >= 0) {
                // Returns the smallest fitting type. For example, 5 returns Integer 5.
                return mValue.intValue();
            }
            // For example, 2147483648 (2^31) exceeds Integer.MAX_VALUE and returns a Long.
            return mValue.longValue();
        }
        // Values above Long.MAX_VALUE, such as 2^63, stay BigInteger.
        return mValue;
    }

    @Override
    public String toString() {
        // Prints in base 10. For example, tag 2 with value 7 gives "2(7)".
        return hasTag()
            ? getTag() + "(" + mValue.toString(DECIMAL) + ")"
            : mValue.toString(DECIMAL);

    }
}
