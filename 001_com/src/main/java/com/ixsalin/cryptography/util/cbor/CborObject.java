package com.ixsalin.cryptography.util.cbor;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

/**
 * Base of every CBOR item: holds the major type and an optional tag. Equality and hashing cover
 * only these two fields, and each subclass adds its own value on top.
 */
public abstract class CborObject {
    /**
     * Major type of the cbor object
     */
    private final int mMajorType;
    /**
     * Tag of the object, -1 when no tag is set
     */
    private long mTag;

    /**
     * Default constructor of the class using a major type and a tag
     * @param majorType Major type of the cbor object
     * @param tag Tag of the cbor object
     */
    public CborObject(int majorType, long tag) {
        mMajorType = majorType;
        // Goes through setTag so the tag is checked by CborTagType.isValid. Subclasses pass -1 for
        // "no tag", so isValid must accept -1 or untagged construction throws.
        setTag(tag);
    }

    /**
     * Throw an exception if the given expression is false
     * @param expr Boolean
     * @param msg If expr is not equals to true, this message is used to exception
     */
    public void assertTrue(boolean expr, String msg) {
        if (!expr) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Compare if two instances of cbor objects are equals
     * @param obj Cbor object
     * @return  True if both objects are equals otherwise False
     */
    @Override
    public boolean equals(Object obj) {
        // Subclasses call this first and then compare their own value. Here any two CborObjects
        // with the same tag and major type are equal.
        if (obj instanceof CborObject) {
            CborObject object = (CborObject) obj;
            return mTag == object.mTag && mMajorType == object.mMajorType;
        }
        return false;
    }

    /**
     * Getter of the majorType
     * @return Major type
     */
    public int getMajorType() {
        return mMajorType;
    }

    /**
     * Get the tag of the object
     * @return Tag
     */
    public long getTag() {
        return mTag;
    }

    /**
     * Verify if this object has a tag
     *
     * @return True if the object has a tag, otherwise false
     */
    public boolean hasTag() {
        // -1 is the only "no tag" marker, so a tag value of -1 cannot be told apart from an absent
        // tag.
        return mTag != -1L;
    }

    /**
     * Obtain the hash code of the object
     * @return Hash code
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash equally.
        return Objects.hash(mMajorType, mTag);
    }

    /**
     * Remove the tag of the object
     */
    public void removeTag() {
        mTag = -1L;
    }

    /**
     * Set the tag of the object, if the given tag is
     * valid as a cbor tag
     * @param value value of the tag
     * @see CborTagType
     */
    public void setTag(long value) {
        if (!CborTagType.isValid(value)) {
            throw new IllegalArgumentException(
                    "the given tag value is considered invalid.");
        }
        mTag = value;
    }

    /**
     * Encode this object with a CborEncoder
     * @return Encoded bytes
     * @throws CborException If the encoding fails
     */
    public final byte[] toCborByteArray() throws CborException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CborEncoder encoder = new CborEncoder(outputStream);
        // The encoder writes into the in-memory stream, whose bytes are returned once encoding
        // completes.
        encoder.encode(this);
        return outputStream.toByteArray();
    }

    /**
     * Set a tag to the object
     * @param value of the tag
     */
    public void setTag(CborTag value) {
        // Takes the tag value as is, without the CborTagType.isValid check that setTag(long)
        // applies. A null value throws NullPointerException.
        this.mTag = value.getValue();
    }

    /**
     * Generate a java object, any children of this method must implement a conversion to a Java object.
     * @return Java object representing this cbor object
     */
    public abstract Object toJavaObject();
}
