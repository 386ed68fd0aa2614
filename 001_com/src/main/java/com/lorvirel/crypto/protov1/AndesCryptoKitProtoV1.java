/*
 * Defines the protobuf message CipherMaterial, with six byte-string fields and one unsigned 32-bit
 * field, together with its static descriptor, parser and builder. The descriptor is built once
 * from embedded serialized descriptor data. The field accessor table maps the seven field names
 * onto accessors for reflection. Every static parseFrom overload goes to PARSER, which fills a
 * CipherMaterialBuilder by reading tagged fields and turns it into an immutable message with
 * buildPartial. On output, writeTo and getSerializedSize skip each empty bytes field and a zero
 * Hmac, and the message caches both its size and its hash code.
 */
package com.lorvirel.crypto.protov1;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holds the file-level descriptor and accessor table shared by CipherMaterial and its builder;
 * both are static and set during class initialization, so they exist before any message or builder
 * is created.
 */
public final class AndesCryptoKitProtoV1 {
  /**
   * Builds the file descriptor from serialized descriptor text with no dependencies and keeps its
   * first message type, which CipherMaterial and its builder both report as their descriptor.
   */
  public static final Descriptors.Descriptor descriptor =
      Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
          new String[] {"\n\024AndesCryptoKit.proto\"\233\001\n\016CipherMaterial\022\033\n\023"
          + "PublickKeyCipherDEK\030\001 \001(\f\022\n\n\002IV\030\002 \001(\f\022\024"
          + "\n\014TEECipherDEK\030\003 \001(\f\022\024\n\014KMSCipherDEK\030\004 "
          + "\001(\f\022\023\n\013SECipherDEK\030\005 \001(\f\022\021\n\tSha256DEK\030\006"
          + " \001(\f\022\f\n\004Hmac\030\007 \001(\rB-\n\026com.andes.crypto.pr"
          + "otoB\023AndesCryptoKitProtob\006proto3"},
          new Descriptors.FileDescriptor[0]).getMessageTypes().get(0);

  /**
   * Reflection table linking descriptor fields to accessor methods; it is bound to the concrete
   * message and builder classes only later, in internalGetFieldAccessorTable.
   */
  public static final GeneratedMessageV3.FieldAccessorTable fieldAccessorTable;

  static {
    // The accessor table pairs these names with the descriptor's fields by index, so their order
    // must follow the declared field order.
    String[] locals = new String[]{
        "PublickKeyCipherDEK",
        "IV",
        "TEECipherDEK",
        "KMSCipherDEK",
        "SECipherDEK",
        "Sha256DEK",
        "Hmac"
    };
    fieldAccessorTable =
        new GeneratedMessageV3.FieldAccessorTable(descriptor, locals);
  }

  /**
   * Protobuf type {@code CipherMaterial}
   */
  public static final class CipherMaterial extends GeneratedMessageV3 implements
      MessageOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Shared empty message with every bytes field EMPTY and Hmac 0; newBuilder starts from it, and
     * mergeFrom(CipherMaterial) returns at once when handed it.
     */
    private static final CipherMaterial DEFAULT_INSTANCE = new CipherMaterial();

    /**
     * All parse entry points end here: a fresh builder reads the input, and the result comes from
     * buildPartial with no initialization check.
     */
    private static final Parser<CipherMaterial> PARSER = new AbstractParser<CipherMaterial>() {
      @Override
      public CipherMaterial parsePartialFrom(CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        CipherMaterialBuilder builder = newBuilder();
        // On any failure the fields read so far are attached to the thrown exception as the
        // unfinished message, so callers can inspect what was decoded before the error.
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // The unchecked uninitialized-message error is turned into the checked protocol-buffer
          // exception, so parsePartialFrom throws a single exception type.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(
              builder.buildPartial());
        } catch (IOException e) {
          // Any other I/O error is wrapped the same way, with the partial message attached.
          throw new InvalidProtocolBufferException(e).setUnfinishedMessage(
              builder.buildPartial());
        }
        // buildPartial gives the same result as build here, because isInitialized is always true
        // for this message.
        return builder.buildPartial();
      }
    };

    /**
     * Field numbers as written on the wire; the parse switch matches tags built from them, e.g.
     * field 1 with length-delimited wire type 2 gives (1 << 3) | 2 = 10.
     */
    public static final int PUBLICKKEYCIPHERDEK_FIELD_NUMBER = 1;
    private ByteString publickKeyCipherDEK_;

    public static final int IV_FIELD_NUMBER = 2;
    private ByteString iV_;

    public static final int TEECIPHERDEK_FIELD_NUMBER = 3;
    private ByteString tEECipherDEK_;

    public static final int KMSCIPHERDEK_FIELD_NUMBER = 4;
    private ByteString kMSCipherDEK_;

    public static final int SECIPHERDEK_FIELD_NUMBER = 5;
    private ByteString sECipherDEK_;

    public static final int SHA256DEK_FIELD_NUMBER = 6;
    private ByteString sha256DEK_;

    public static final int HMAC_FIELD_NUMBER = 7;
    /**
     * Hmac is a protobuf uint32 held in a Java int, so values from 2^31 upward read back as
     * negative numbers while still being written as unsigned varints.
     */
    private int hmac_;

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 true, 0 false; both constructors start
     * it at -1.
     */
    private byte memoizedIsInitialized;

    /**
     * <code>bytes PublickKeyCipherDEK = 1;</code>
     * @return The publickKeyCipherDEK.
     */
    public ByteString getPublickKeyCipherDEK() {
      return publickKeyCipherDEK_;
    }

    /**
     * <code>bytes IV = 2;</code>
     * @return The iV.
     */
    public ByteString getIV() {
      return iV_;
    }

    /**
     * <code>bytes TEECipherDEK = 3;</code>
     * @return The tEECipherDEK.
     */
    public ByteString getTEECipherDEK() {
      return tEECipherDEK_;
    }

    /**
     * <code>bytes KMSCipherDEK = 4;</code>
     * @return The kMSCipherDEK.
     */
    public ByteString getKMSCipherDEK() {
      return kMSCipherDEK_;
    }

    /**
     * <code>bytes SECipherDEK = 5;</code>
     * @return The sECipherDEK.
     */
    public ByteString getSECipherDEK() {
      return sECipherDEK_;
    }

    /**
     * <code>bytes Sha256DEK = 6;</code>
     * @return The sha256DEK.
     */
    public ByteString getSha256DEK() {
      return sha256DEK_;
    }

    /**
     * <code>uint32 Hmac = 7;</code>
     * @return The hmac.
     */
    public int getHmac() {
      return hmac_;
    }

    /**
     * Used by buildPartial. It sets every field to its default, and buildPartial then overwrites
     * only the fields whose builder bits are set.
     */
    private CipherMaterial(
        GeneratedMessageV3.Builder<?> builder) {
      super(builder);
      this.publickKeyCipherDEK_ = ByteString.EMPTY;
      this.iV_ = ByteString.EMPTY;
      this.tEECipherDEK_ = ByteString.EMPTY;
      this.kMSCipherDEK_ = ByteString.EMPTY;
      this.sECipherDEK_ = ByteString.EMPTY;
      this.sha256DEK_ = ByteString.EMPTY;
      this.hmac_ = 0;
      memoizedIsInitialized = -1;
    }

    /**
     * Used for DEFAULT_INSTANCE and newInstance; all fields start at their proto3 defaults.
     */
    private CipherMaterial() {
      this.publickKeyCipherDEK_ = ByteString.EMPTY;
      this.iV_ = ByteString.EMPTY;
      this.tEECipherDEK_ = ByteString.EMPTY;
      this.kMSCipherDEK_ = ByteString.EMPTY;
      this.sECipherDEK_ = ByteString.EMPTY;
      this.sha256DEK_ = ByteString.EMPTY;
      this.hmac_ = 0;
      memoizedIsInitialized = -1;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return AndesCryptoKitProtoV1.descriptor;
    }

    @Override
    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized binds the shared table to the message and builder classes
      // on its first call; later calls reuse the bound table.
      return AndesCryptoKitProtoV1.fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              CipherMaterial.class, CipherMaterialBuilder.class);
    }

    /**
     * There are no required fields: the first call only records 1 in the cache, and every call
     * returns true.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new CipherMaterial();
    }

    /**
     * Writes fields in ascending field-number order and leaves out proto3 defaults, so an empty
     * bytes field or a zero Hmac produces no output and a reader sees it as unset. Unknown fields
     * kept from parsing are appended last, so they survive a parse and re-serialize round trip.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (!this.publickKeyCipherDEK_.isEmpty()) {
        output.writeBytes(1, this.publickKeyCipherDEK_);
      }
      if (!this.iV_.isEmpty()) {
        output.writeBytes(2, this.iV_);
      }
      if (!this.tEECipherDEK_.isEmpty()) {
        output.writeBytes(3, this.tEECipherDEK_);
      }
      if (!this.kMSCipherDEK_.isEmpty()) {
        output.writeBytes(4, this.kMSCipherDEK_);
      }
      if (!this.sECipherDEK_.isEmpty()) {
        output.writeBytes(5, this.sECipherDEK_);
      }
      if (!this.sha256DEK_.isEmpty()) {
        output.writeBytes(6, this.sha256DEK_);
      }
      if (this.hmac_ != 0) {
        output.writeUInt32(7, this.hmac_);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // Mirrors writeTo field by field and must stay in step with it, since callers use this size
      // to allocate buffers or write length prefixes. A memoizedSize of -1 means not yet computed;
      // the message is immutable, so the first result is cached.
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (!this.publickKeyCipherDEK_.isEmpty()) {
        size += CodedOutputStream.computeBytesSize(1, this.publickKeyCipherDEK_);
      }
      if (!this.iV_.isEmpty()) {
        // For example, a 16-byte IV adds 1 tag byte, 1 length byte and 16 data bytes, 18 in all.
        size += CodedOutputStream.computeBytesSize(2, this.iV_);
      }
      if (!this.tEECipherDEK_.isEmpty()) {
        size += CodedOutputStream.computeBytesSize(3, this.tEECipherDEK_);
      }
      if (!this.kMSCipherDEK_.isEmpty()) {
        size += CodedOutputStream.computeBytesSize(4, this.kMSCipherDEK_);
      }
      if (!this.sECipherDEK_.isEmpty()) {
        size += CodedOutputStream.computeBytesSize(5, this.sECipherDEK_);
      }
      if (!this.sha256DEK_.isEmpty()) {
        size += CodedOutputStream.computeBytesSize(6, this.sha256DEK_);
      }
      if (this.hmac_ != 0) {
        size += CodedOutputStream.computeUInt32Size(7, this.hmac_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Compares every field by value, unknown fields included; an object that is not a
      // CipherMaterial is handed to the superclass comparison.
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof CipherMaterial)) {
        return super.equals(obj);
      }
      CipherMaterial other = (CipherMaterial) obj;

      if (!getPublickKeyCipherDEK()
          .equals(other.getPublickKeyCipherDEK())) {
        return false;
      }
      if (!getIV()
          .equals(other.getIV())) {
        return false;
      }
      if (!getTEECipherDEK()
          .equals(other.getTEECipherDEK())) {
        return false;
      }
      if (!getKMSCipherDEK()
          .equals(other.getKMSCipherDEK())) {
        return false;
      }
      if (!getSECipherDEK()
          .equals(other.getSECipherDEK())) {
        return false;
      }
      if (!getSha256DEK()
          .equals(other.getSha256DEK())) {
        return false;
      }
      if (getHmac()
          != other.getHmac()) {
        return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // 0 marks a hash not yet computed, so a hash that happens to equal 0 is recomputed on every
      // call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes in the descriptor, then each field number followed by its value, so the same bytes
      // under different fields give different hashes. Every field compared in equals is included,
      // which keeps equal messages at equal hashes.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + PUBLICKKEYCIPHERDEK_FIELD_NUMBER;
      hash = (53 * hash) + getPublickKeyCipherDEK().hashCode();
      hash = (37 * hash) + IV_FIELD_NUMBER;
      hash = (53 * hash) + getIV().hashCode();
      hash = (37 * hash) + TEECIPHERDEK_FIELD_NUMBER;
      hash = (53 * hash) + getTEECipherDEK().hashCode();
      hash = (37 * hash) + KMSCIPHERDEK_FIELD_NUMBER;
      hash = (53 * hash) + getKMSCipherDEK().hashCode();
      hash = (37 * hash) + SECIPHERDEK_FIELD_NUMBER;
      hash = (53 * hash) + getSECipherDEK().hashCode();
      hash = (37 * hash) + SHA256DEK_FIELD_NUMBER;
      hash = (53 * hash) + getSha256DEK().hashCode();
      hash = (37 * hash) + HMAC_FIELD_NUMBER;
      // Hmac adds its raw int, so a uint32 above 2^31 contributes a negative number; overflow
      // wraps as Java int arithmetic does.
      hash = (53 * hash) + getHmac();
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * The byte-based overloads report malformed data as InvalidProtocolBufferException; the
     * stream-based overloads below can also throw plain IOException from the underlying stream.
     */
    public static CipherMaterial parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static CipherMaterial parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static CipherMaterial parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static CipherMaterial parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static CipherMaterial parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static CipherMaterial parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static CipherMaterial parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }

    public static CipherMaterial parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages written
     * back to back with writeDelimitedTo can be read one at a time. It returns null if the stream
     * is already at its end.
     */
    public static CipherMaterial parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static CipherMaterial parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static CipherMaterial parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }

    public static CipherMaterial parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public CipherMaterialBuilder newBuilderForType() { return newBuilder(); }

    /**
     * Every new builder comes from DEFAULT_INSTANCE, whose toBuilder skips the merge and returns
     * an empty builder.
     */
    public static CipherMaterialBuilder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies prototype's set fields into a fresh builder; later changes to the builder do not
     * alter prototype, which is immutable.
     */
    public static CipherMaterialBuilder newBuilder(CipherMaterial prototype) {
      CipherMaterialBuilder builder = DEFAULT_INSTANCE.toBuilder();
      builder.mergeFrom(prototype);
      return builder;
    }

    @Override
    public CipherMaterialBuilder toBuilder() {
      CipherMaterialBuilder builder = new CipherMaterialBuilder();
      // The default instance has nothing to copy, so merging is skipped for it.
      if (this != DEFAULT_INSTANCE) {
        builder.mergeFrom(this);
      }
      return builder;
    }

    @Override
    public CipherMaterialBuilder newBuilderForType(BuilderParent parent) {
      // Used when this message is nested inside a parent builder, which then receives this
      // builder's change notifications.
      CipherMaterialBuilder builder = new CipherMaterialBuilder(parent);
      builder.publickKeyCipherDEK_ = ByteString.EMPTY;
      builder.iV_ = ByteString.EMPTY;
      builder.tEECipherDEK_ = ByteString.EMPTY;
      builder.kMSCipherDEK_ = ByteString.EMPTY;
      builder.sECipherDEK_ = ByteString.EMPTY;
      builder.sha256DEK_ = ByteString.EMPTY;
      return builder;
    }

    public static CipherMaterial getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public CipherMaterial getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<CipherMaterial> parser() {
      return PARSER;
    }

    @Override
    public Parser<CipherMaterial> getParserForType() {
      return PARSER;
    }

    /**
     * Protobuf type {@code CipherMaterial}
     */
    public static final class CipherMaterialBuilder extends GeneratedMessageV3.Builder<CipherMaterialBuilder> implements MessageOrBuilder {

      /**
       * One bit per field, from 0x01 for field 1 up to 0x40 for Hmac, set whenever a field is
       * assigned. buildPartial copies only fields whose bit is set, so writing one of these public
       * fields directly without its bit leaves the built message at the default.
       */
      public int bitField0_;

      public ByteString publickKeyCipherDEK_;

      public ByteString iV_;

      public ByteString tEECipherDEK_;

      public ByteString kMSCipherDEK_;

      public ByteString sECipherDEK_;

      public ByteString sha256DEK_;

      public int hmac_ ;

      /**
       * <code>bytes IV = 2;</code>
       * @param value The iV to set.
       */
      public void setIV(ByteString value) {
        // Null is rejected; to clear IV, set ByteString.EMPTY, which writeTo then leaves out.
        if (value == null) {
          throw new NullPointerException();
        }
        iV_ = value;
        bitField0_ |= 0x00000002;
        // onChanged notifies a parent builder, if there is one, that this builder was modified.
        onChanged();
      }

      /**
       * <code>uint32 Hmac = 7;</code>
       * @param value The hmac to set.
       */
      public void setHmac(int value) {
        // Any int is accepted; negative values stand for uint32 values of 2^31 and above.
        hmac_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
      }

      @Override
      public FieldAccessorTable
          internalGetFieldAccessorTable() {
        return AndesCryptoKitProtoV1.fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                CipherMaterial.class, CipherMaterialBuilder.class);
      }

      // Construct using com.lorvirel.crypto.protov1.AndesCryptoKitProtoV1.CipherMaterial.newBuilder()
      public CipherMaterialBuilder() {
        publickKeyCipherDEK_ = ByteString.EMPTY;
        iV_ = ByteString.EMPTY;
        tEECipherDEK_ = ByteString.EMPTY;
        kMSCipherDEK_ = ByteString.EMPTY;
        sECipherDEK_ = ByteString.EMPTY;
        sha256DEK_ = ByteString.EMPTY;
      }

      /**
       * Constructor for nested use; newBuilderForType(BuilderParent) fills in the bytes defaults
       * after calling it.
       */
      public CipherMaterialBuilder(BuilderParent parent) {
        super(parent);

      }
      @Override
      public CipherMaterialBuilder clear() {
        // Clears the bits and resets every field to its default, so a following buildPartial
        // yields a message equal to the default instance.
        super.clear();
        bitField0_ = 0;
        publickKeyCipherDEK_ = ByteString.EMPTY;
        iV_ = ByteString.EMPTY;
        tEECipherDEK_ = ByteString.EMPTY;
        kMSCipherDEK_ = ByteString.EMPTY;
        sECipherDEK_ = ByteString.EMPTY;
        sha256DEK_ = ByteString.EMPTY;
        hmac_ = 0;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return AndesCryptoKitProtoV1.descriptor;
      }

      @Override
      public CipherMaterial getDefaultInstanceForType() {
        return CipherMaterial.getDefaultInstance();
      }

      @Override
      public CipherMaterial build() {
        // Throws only if isInitialized fails, and that check is always true for this message, so
        // build and buildPartial behave alike here.
        CipherMaterial result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public CipherMaterial buildPartial() {
        // Fields whose bit is clear keep the defaults set by the constructor. Set ByteString
        // values are shared with the builder rather than copied; ByteString is immutable.
        CipherMaterial result = new CipherMaterial(this);
        int from_bitField0_ = bitField0_;
        // With no bits set, for example right after clear, the copying is skipped.
        if (from_bitField0_ != 0) {
          if (((from_bitField0_ & 0x00000001) != 0)) {
            result.publickKeyCipherDEK_ = publickKeyCipherDEK_;
          }
          if (((from_bitField0_ & 0x00000002) != 0)) {
            result.iV_ = iV_;
          }
          if (((from_bitField0_ & 0x00000004) != 0)) {
            result.tEECipherDEK_ = tEECipherDEK_;
          }
          if (((from_bitField0_ & 0x00000008) != 0)) {
            result.kMSCipherDEK_ = kMSCipherDEK_;
          }
          if (((from_bitField0_ & 0x00000010) != 0)) {
            result.sECipherDEK_ = sECipherDEK_;
          }
          if (((from_bitField0_ & 0x00000020) != 0)) {
            result.sha256DEK_ = sha256DEK_;
          }
          if (((from_bitField0_ & 0x00000040) != 0)) {
            result.hmac_ = hmac_;
          }
        }
        // onBuilt tells the base builder that a message has been produced from its current state.
        onBuilt();
        return result;
      }

      @Override
      public CipherMaterialBuilder mergeFrom(Message other) {
        // A CipherMaterial takes the typed path below; any other Message goes through the
        // superclass's reflective merge.
        if (other instanceof CipherMaterial) {
          mergeFrom((CipherMaterial)other);
        } else {
          super.mergeFrom(other);
        }
        return this;
      }

      /**
       * Each field of other that differs from the default replaces this builder's value. A bytes
       * field still holding the shared ByteString.EMPTY, or a zero Hmac, leaves this builder
       * unchanged, so merging cannot clear a field. Example: this builder holds Hmac 5 and other
       * has Hmac 0, so the result keeps 5; if other has Hmac 9, the result is 9.
       */
      public void mergeFrom(CipherMaterial other) {
        if (other == CipherMaterial.getDefaultInstance()) {
          return;
        }

        if (other.getPublickKeyCipherDEK() != ByteString.EMPTY) {
          ByteString value = other.getPublickKeyCipherDEK();
          if (value == null) {
            throw new NullPointerException();
          }
          publickKeyCipherDEK_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        if (other.getIV() != ByteString.EMPTY) {
          setIV(other.getIV());
        }
        if (other.getTEECipherDEK() != ByteString.EMPTY) {
          ByteString value = other.getTEECipherDEK();
          if (value == null) {
            throw new NullPointerException();
          }
          tEECipherDEK_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
        }
        if (other.getKMSCipherDEK() != ByteString.EMPTY) {
          ByteString value = other.getKMSCipherDEK();
          if (value == null) {
            throw new NullPointerException();
          }
          kMSCipherDEK_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
        }
        if (other.getSECipherDEK() != ByteString.EMPTY) {
          ByteString value = other.getSECipherDEK();
          if (value == null) {
            throw new NullPointerException();
          }
          sECipherDEK_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
        }
        if (other.getSha256DEK() != ByteString.EMPTY) {
          ByteString value = other.getSha256DEK();
          if (value == null) {
            throw new NullPointerException();
          }
          sha256DEK_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
        }
        if (other.getHmac() != 0) {
          setHmac(other.getHmac());
        }
        // Unknown fields from other are merged too, so they are carried into the built message.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tag by tag until readTag returns 0 at end of input, or until an end-group tag. Each
       * tag is (field number << 3) | wire type; for example, 56 is field 7 read as a varint. A
       * field that appears twice takes its last value, and unrecognized tags are kept as unknown
       * fields instead of being dropped.
       */
      @Override
      public CipherMaterialBuilder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                publickKeyCipherDEK_ = input.readBytes();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 18: {
                iV_ = input.readBytes();
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              case 26: {
                tEECipherDEK_ = input.readBytes();
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              case 34: {
                kMSCipherDEK_ = input.readBytes();
                bitField0_ |= 0x00000008;
                break;
              } // case 34
              case 42: {
                sECipherDEK_ = input.readBytes();
                bitField0_ |= 0x00000010;
                break;
              } // case 42
              case 50: {
                sha256DEK_ = input.readBytes();
                bitField0_ |= 0x00000020;
                break;
              } // case 50
              case 56: {
                hmac_ = input.readUInt32();
                bitField0_ |= 0x00000040;
                break;
              } // case 56
              default: {
                // parseUnknownField returns false on an end-group tag, which ends this message
                // when it is read as a group.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // unwrapIOException rethrows the original IOException when the protocol exception only
          // wrapped one.
          throw e.unwrapIOException();
        } finally {
          // Runs on failure as well, so a parent builder is notified of fields read before the
          // error.
          onChanged();
        } // finally
        return this;
      }

      @Override
      public final CipherMaterialBuilder setUnknownFields(UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final CipherMaterialBuilder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

  }

}
