package com.lorvirel.crypto.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AndesCryptoKitProto {
    public static Descriptors.FileDescriptor descriptor;
    public static final Descriptors.Descriptor clientMaterialDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable clientMaterialFieldAccessorTable;
    public static final Descriptors.Descriptor serverMaterialDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable serverMaterialFieldAccessorTable;
    public static final Descriptors.Descriptor remoteAttestationDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable remoteAttestationFieldAccessorTable;
    public static final Descriptors.Descriptor cipherMaterialV2Descriptor;
    public static final GeneratedMessageV3.FieldAccessorTable cipherMaterialV2FieldAccessorTable;

    public interface ClientMaterialOrBuilder extends MessageOrBuilder {
    }

    public static final class ClientMaterial extends GeneratedMessageV3 implements ClientMaterialOrBuilder {
        private static final ClientMaterial DEFAULT_INSTANCE = new ClientMaterial();
        public static final int KEYSTORECIPHERDEK_FIELD_NUMBER = 1;
        public static final int SECIPHERDEK_FIELD_NUMBER = 2;
        public static final int SHA256DEK_FIELD_NUMBER = 3;
        private static final Parser<ClientMaterial> PARSER = new AbstractParser<ClientMaterial>() {
            public ClientMaterial parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ClientMaterial(input, extensionRegistry, 0);
            }
        };
        private static final long serialVersionUID = 0;
        private byte memoizedIsInitialized = -1;
        private ByteString keystoreCipherDEK_;
        private ByteString seCipherDEK_;
        private ByteString sha256DEK_;

        private ClientMaterial() {
            ByteString byteString = ByteString.EMPTY;
            this.keystoreCipherDEK_ = byteString;
            this.seCipherDEK_ = byteString;
            this.sha256DEK_ = byteString;
        }

        public Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            ByteString byteString = ByteString.EMPTY;
            builder.keystoreCipherDEK_ = byteString;
            builder.seCipherDEK_ = byteString;
            builder.sha256DEK_ = byteString;
            builder.maybeForceBuilderInitialization();
            return builder;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public ClientMaterial(GeneratedMessageV3.Builder builder, int unused) {
            this(builder);
        }

        private ClientMaterial(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        public ClientMaterial(CodedInputStream input, ExtensionRegistryLite extensionRegistry, int unused)
                throws InvalidProtocolBufferException {
            this(input, extensionRegistry);
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return AndesCryptoKitProto.clientMaterialDescriptor;
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AndesCryptoKitProto.clientMaterialFieldAccessorTable.ensureFieldAccessorsInitialized(ClientMaterial.class, Builder.class);
        }

        public ByteString getKeystoreCipherDEK() {
            return this.keystoreCipherDEK_;
        }

        public ByteString getSeCipherDEK() {
            return this.seCipherDEK_;
        }

        public ByteString getSha256DEK() {
            return this.sha256DEK_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.keystoreCipherDEK_.isEmpty()) {
                output.writeBytes(1, this.keystoreCipherDEK_);
            }
            if (!this.seCipherDEK_.isEmpty()) {
                output.writeBytes(2, this.seCipherDEK_);
            }
            if (!this.sha256DEK_.isEmpty()) {
                output.writeBytes(3, this.sha256DEK_);
            }
            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size2 = this.memoizedSize;
            if (size2 != -1) {
                return size2;
            }
            int size3 = 0;
            if (!this.keystoreCipherDEK_.isEmpty()) {
                size3 = 0 + CodedOutputStream.computeBytesSize(1, this.keystoreCipherDEK_);
            }
            if (!this.seCipherDEK_.isEmpty()) {
                size3 += CodedOutputStream.computeBytesSize(2, this.seCipherDEK_);
            }
            if (!this.sha256DEK_.isEmpty()) {
                size3 += CodedOutputStream.computeBytesSize(3, this.sha256DEK_);
            }
            this.memoizedSize = size3 + this.unknownFields.getSerializedSize();
            return this.memoizedSize;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ClientMaterial)) {
                return super.equals(obj);
            }
            ClientMaterial other = (ClientMaterial) obj;
            if (!getKeystoreCipherDEK().equals(other.getKeystoreCipherDEK()) || !getSeCipherDEK().equals(other.getSeCipherDEK()) || !getSha256DEK().equals(other.getSha256DEK()) || !this.unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash = (((((779 + getDescriptor().hashCode()) * 37) + 1) * 53) + getKeystoreCipherDEK().hashCode()) * 37;
            int hash2 = hash + 2;
            int hash3 = hash2 * 53;
            int hash4 = ((((hash3 + getSeCipherDEK().hashCode()) * 37) + 3) * 53) + getSha256DEK().hashCode();
            int hash5 = (hash4 * 29) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash5;
            return hash5;
        }

        public static ClientMaterial parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ClientMaterial parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ClientMaterial parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ClientMaterial parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ClientMaterial parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ClientMaterial parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ClientMaterial parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ClientMaterial parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ClientMaterial parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ClientMaterial parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ClientMaterial parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ClientMaterial parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ClientMaterial prototype) {
            Builder builder = DEFAULT_INSTANCE.toBuilder();
            builder.mergeFrom(prototype);
            return builder;
        }

        public Builder toBuilder() {
            Builder builder = new Builder();
            if (this != DEFAULT_INSTANCE) {
                builder.mergeFrom(this);
            }
            return builder;
        }

        public static ClientMaterial getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ClientMaterial> parser() {
            return PARSER;
        }

        public Parser<ClientMaterial> getParserForType() {
            return PARSER;
        }

        public ClientMaterial getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        // Reads tagged fields until the end of input; unknown tags are kept in unknownFields.
        private ClientMaterial(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag != 10) {
                        if (tag != 18) {
                            if (tag != 26) {
                                if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                            } else {
                                this.sha256DEK_ = input.readBytes();
                            }
                        } else {
                            this.seCipherDEK_ = input.readBytes();
                        }
                    } else {
                        this.keystoreCipherDEK_ = input.readBytes();
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ClientMaterialOrBuilder {
            public ByteString keystoreCipherDEK_;
            public ByteString seCipherDEK_;
            public ByteString sha256DEK_;

            public Builder() {
                this.keystoreCipherDEK_ = ByteString.EMPTY;
                this.seCipherDEK_ = ByteString.EMPTY;
                this.sha256DEK_ = ByteString.EMPTY;
                maybeForceBuilderInitialization();
            }

            public Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return AndesCryptoKitProto.clientMaterialFieldAccessorTable.ensureFieldAccessorsInitialized(ClientMaterial.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = GeneratedMessageV3.alwaysUseFieldBuilders;
            }

            public Builder clear() {
                super.clear();
                ByteString byteString = ByteString.EMPTY;
                this.keystoreCipherDEK_ = byteString;
                this.seCipherDEK_ = byteString;
                this.sha256DEK_ = byteString;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return AndesCryptoKitProto.clientMaterialDescriptor;
            }

            public ClientMaterial getDefaultInstanceForType() {
                return ClientMaterial.getDefaultInstance();
            }

            public ClientMaterial build() {
                ClientMaterial result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public ClientMaterial buildPartial() {
                ClientMaterial result = new ClientMaterial(this, 0);
                result.keystoreCipherDEK_ = this.keystoreCipherDEK_;
                result.seCipherDEK_ = this.seCipherDEK_;
                result.sha256DEK_ = this.sha256DEK_;
                onBuilt();
                return result;
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ClientMaterial) {
                    mergeFrom((ClientMaterial) other);
                } else {
                    super.mergeFrom(other);
                }
                return this;
            }

            public void mergeFrom(ClientMaterial other) {
                if (other == ClientMaterial.getDefaultInstance()) {
                    return;
                }
                if (other.getKeystoreCipherDEK() != ByteString.EMPTY) {
                    setKeystoreCipherDEK(other.getKeystoreCipherDEK());
                }
                if (other.getSeCipherDEK() != ByteString.EMPTY) {
                    ByteString seCipherDEK = other.getSeCipherDEK();
                    if (seCipherDEK != null) {
                        this.seCipherDEK_ = seCipherDEK;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getSha256DEK() != ByteString.EMPTY) {
                    ByteString sha256DEK = other.getSha256DEK();
                    if (sha256DEK != null) {
                        this.sha256DEK_ = sha256DEK;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ClientMaterial parsedMessage = null;
                try {
                    parsedMessage = ClientMaterial.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ClientMaterial) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public void setKeystoreCipherDEK(ByteString value) {
                if (value != null) {
                    this.keystoreCipherDEK_ = value;
                    onChanged();
                    return;
                }
                throw null;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFieldsProto3(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface ServerMaterialOrBuilder extends MessageOrBuilder {
    }

    public static final class ServerMaterial extends GeneratedMessageV3 implements ServerMaterialOrBuilder {
        public static final int ASYMCIPHERDEK_FIELD_NUMBER = 2;
        private static final ServerMaterial DEFAULT_INSTANCE = new ServerMaterial();
        private static final Parser<ServerMaterial> PARSER = new AbstractParser<ServerMaterial>() {
            public ServerMaterial parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ServerMaterial(input, extensionRegistry, 0);
            }
        };
        public static final int SYMCIPHERDEK_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        private ByteString asymCipherDEK_;
        private byte memoizedIsInitialized = -1;
        private ByteString symCipherDEK_;

        private ServerMaterial() {
            ByteString byteString = ByteString.EMPTY;
            this.symCipherDEK_ = byteString;
            this.asymCipherDEK_ = byteString;
        }

        public ServerMaterial(CodedInputStream input, ExtensionRegistryLite extensionRegistry, int unused)
                throws InvalidProtocolBufferException {
            this(input, extensionRegistry);
        }

        public Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            ByteString byteString = ByteString.EMPTY;
            builder.symCipherDEK_ = byteString;
            builder.asymCipherDEK_ = byteString;
            builder.maybeForceBuilderInitialization();
            return builder;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public ServerMaterial(GeneratedMessageV3.Builder builder, int unused) {
            this(builder);
        }

        private ServerMaterial(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return AndesCryptoKitProto.serverMaterialDescriptor;
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AndesCryptoKitProto.serverMaterialFieldAccessorTable.ensureFieldAccessorsInitialized(ServerMaterial.class, Builder.class);
        }

        public ByteString getSymCipherDEK() {
            return this.symCipherDEK_;
        }

        public ByteString getAsymCipherDEK() {
            return this.asymCipherDEK_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.symCipherDEK_.isEmpty()) {
                output.writeBytes(1, this.symCipherDEK_);
            }
            if (!this.asymCipherDEK_.isEmpty()) {
                output.writeBytes(2, this.asymCipherDEK_);
            }
            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size2 = this.memoizedSize;
            if (size2 != -1) {
                return size2;
            }
            int size3 = 0;
            if (!this.symCipherDEK_.isEmpty()) {
                size3 = 0 + CodedOutputStream.computeBytesSize(1, this.symCipherDEK_);
            }
            if (!this.asymCipherDEK_.isEmpty()) {
                size3 += CodedOutputStream.computeBytesSize(2, this.asymCipherDEK_);
            }
            this.memoizedSize = size3 + this.unknownFields.getSerializedSize();
            return this.memoizedSize;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ServerMaterial)) {
                return super.equals(obj);
            }
            ServerMaterial other = (ServerMaterial) obj;
            if (!getSymCipherDEK().equals(other.getSymCipherDEK()) || !getAsymCipherDEK().equals(other.getAsymCipherDEK()) || !this.unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash = (((((779 + getDescriptor().hashCode()) * 37) + 1) * 53) + getSymCipherDEK().hashCode()) * 37;
            int hash2 = hash + 2;
            int hash3 = hash2 * 53;
            int hash4 = ((hash3 + getAsymCipherDEK().hashCode()) * 29) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash4;
            return hash4;
        }

        public static ServerMaterial parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ServerMaterial parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ServerMaterial parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ServerMaterial parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ServerMaterial parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ServerMaterial parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ServerMaterial parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ServerMaterial parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ServerMaterial parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ServerMaterial parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ServerMaterial parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ServerMaterial parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ServerMaterial prototype) {
            Builder builder = DEFAULT_INSTANCE.toBuilder();
            builder.mergeFrom(prototype);
            return builder;
        }

        public Builder toBuilder() {
            Builder builder = new Builder();
            if (this != DEFAULT_INSTANCE) {
                builder.mergeFrom(this);
            }
            return builder;
        }

        public static ServerMaterial getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ServerMaterial> parser() {
            return PARSER;
        }

        public Parser<ServerMaterial> getParserForType() {
            return PARSER;
        }

        public ServerMaterial getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        private ServerMaterial(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag != 10) {
                        if (tag != 18) {
                            if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                        } else {
                            this.asymCipherDEK_ = input.readBytes();
                        }
                    } else {
                        this.symCipherDEK_ = input.readBytes();
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ServerMaterialOrBuilder {
            public ByteString asymCipherDEK_;
            public ByteString symCipherDEK_;

            public Builder() {
                this.symCipherDEK_ = ByteString.EMPTY;
                this.asymCipherDEK_ = ByteString.EMPTY;
                maybeForceBuilderInitialization();
            }

            public Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return AndesCryptoKitProto.serverMaterialFieldAccessorTable.ensureFieldAccessorsInitialized(ServerMaterial.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = GeneratedMessageV3.alwaysUseFieldBuilders;
            }

            public Builder clear() {
                super.clear();
                ByteString byteString = ByteString.EMPTY;
                this.symCipherDEK_ = byteString;
                this.asymCipherDEK_ = byteString;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return AndesCryptoKitProto.serverMaterialDescriptor;
            }

            public ServerMaterial getDefaultInstanceForType() {
                return ServerMaterial.getDefaultInstance();
            }

            public ServerMaterial build() {
                ServerMaterial result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public ServerMaterial buildPartial() {
                ServerMaterial result = new ServerMaterial(this, 0);
                result.symCipherDEK_ = this.symCipherDEK_;
                result.asymCipherDEK_ = this.asymCipherDEK_;
                onBuilt();
                return result;
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ServerMaterial) {
                    mergeFrom((ServerMaterial) other);
                } else {
                    super.mergeFrom(other);
                }
                return this;
            }

            public void mergeFrom(ServerMaterial other) {
                if (other == ServerMaterial.getDefaultInstance()) {
                    return;
                }
                if (other.getSymCipherDEK() != ByteString.EMPTY) {
                    ByteString symCipherDEK = other.getSymCipherDEK();
                    if (symCipherDEK != null) {
                        this.symCipherDEK_ = symCipherDEK;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getAsymCipherDEK() != ByteString.EMPTY) {
                    ByteString asymCipherDEK = other.getAsymCipherDEK();
                    if (asymCipherDEK != null) {
                        this.asymCipherDEK_ = asymCipherDEK;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ServerMaterial parsedMessage = null;
                try {
                    parsedMessage = ServerMaterial.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ServerMaterial) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFieldsProto3(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public interface RemoteAttestationOrBuilder extends MessageOrBuilder {
    }

    public static final class RemoteAttestation extends GeneratedMessageV3 implements RemoteAttestationOrBuilder {
        public static final int MRENCLAVE_FIELD_NUMBER = 7;
        public static final int MRSIGNER_FIELD_NUMBER = 8;
        public static final int NONCE_FIELD_NUMBER = 1;
        public static final int PCKCRL_FIELD_NUMBER = 4;
        public static final int PEMPCKCERTIFICATE_FIELD_NUMBER = 3;
        public static final int QEIDENTITYJSON_FIELD_NUMBER = 6;
        public static final int QUOTE_FIELD_NUMBER = 2;
        public static final int STATUS_FIELD_NUMBER = 9;
        public static final int TCBINFOJSON_FIELD_NUMBER = 5;
        private static final RemoteAttestation DEFAULT_INSTANCE = new RemoteAttestation();
        private static final Parser<RemoteAttestation> PARSER = new AbstractParser<RemoteAttestation>() {
            public RemoteAttestation parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new RemoteAttestation(input, extensionRegistry, 0);
            }
        };
        private static final long serialVersionUID = 0;
        private byte memoizedIsInitialized = -1;
        private ByteString mrEnclave_;
        private ByteString mrsigner_;
        private ByteString nonce_;
        private ByteString pckCrl_;
        private ByteString pemPckCertificate_;
        private ByteString qeIdentityJson_;
        private ByteString quote_;
        private int status_;
        private ByteString tcbInfoJson_;

        private RemoteAttestation() {
            ByteString byteString = ByteString.EMPTY;
            this.nonce_ = byteString;
            this.quote_ = byteString;
            this.pemPckCertificate_ = byteString;
            this.pckCrl_ = byteString;
            this.tcbInfoJson_ = byteString;
            this.qeIdentityJson_ = byteString;
            this.mrEnclave_ = byteString;
            this.mrsigner_ = byteString;
            this.status_ = 0;
        }

        public Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            ByteString byteString = ByteString.EMPTY;
            builder.nonce_ = byteString;
            builder.quote_ = byteString;
            builder.pemPckCertificate_ = byteString;
            builder.pckCrl_ = byteString;
            builder.tcbInfoJson_ = byteString;
            builder.qeIdentityJson_ = byteString;
            builder.mrEnclave_ = byteString;
            builder.mrsigner_ = byteString;
            builder.maybeForceBuilderInitialization();
            return builder;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public RemoteAttestation(GeneratedMessageV3.Builder builder, int unused) {
            this(builder);
        }

        private RemoteAttestation(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        public RemoteAttestation(CodedInputStream input, ExtensionRegistryLite extensionRegistry, int unused)
                throws InvalidProtocolBufferException {
            this(input, extensionRegistry);
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return AndesCryptoKitProto.remoteAttestationDescriptor;
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AndesCryptoKitProto.remoteAttestationFieldAccessorTable.ensureFieldAccessorsInitialized(RemoteAttestation.class, Builder.class);
        }

        public ByteString getNonce() {
            return this.nonce_;
        }

        public ByteString getQuote() {
            return this.quote_;
        }

        public ByteString getPemPckCertificate() {
            return this.pemPckCertificate_;
        }

        public ByteString getPckCrl() {
            return this.pckCrl_;
        }

        public ByteString getTcbInfoJson() {
            return this.tcbInfoJson_;
        }

        public ByteString getQeIdentityJson() {
            return this.qeIdentityJson_;
        }

        public ByteString getMrEnclave() {
            return this.mrEnclave_;
        }

        public ByteString getMrsigner() {
            return this.mrsigner_;
        }

        public int getStatus() {
            return this.status_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.nonce_.isEmpty()) {
                output.writeBytes(1, this.nonce_);
            }
            if (!this.quote_.isEmpty()) {
                output.writeBytes(2, this.quote_);
            }
            if (!this.pemPckCertificate_.isEmpty()) {
                output.writeBytes(3, this.pemPckCertificate_);
            }
            if (!this.pckCrl_.isEmpty()) {
                output.writeBytes(4, this.pckCrl_);
            }
            if (!this.tcbInfoJson_.isEmpty()) {
                output.writeBytes(5, this.tcbInfoJson_);
            }
            if (!this.qeIdentityJson_.isEmpty()) {
                output.writeBytes(6, this.qeIdentityJson_);
            }
            if (!this.mrEnclave_.isEmpty()) {
                output.writeBytes(7, this.mrEnclave_);
            }
            if (!this.mrsigner_.isEmpty()) {
                output.writeBytes(8, this.mrsigner_);
            }
            int i = this.status_;
            if (i != 0) {
                output.writeInt32(9, i);
            }
            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int i;
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            if (!this.nonce_.isEmpty()) {
                i = 0 + CodedOutputStream.computeBytesSize(1, this.nonce_);
            } else {
                i = 0;
            }
            if (!this.quote_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(2, this.quote_);
            }
            if (!this.pemPckCertificate_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(3, this.pemPckCertificate_);
            }
            if (!this.pckCrl_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(4, this.pckCrl_);
            }
            if (!this.tcbInfoJson_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(5, this.tcbInfoJson_);
            }
            if (!this.qeIdentityJson_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(6, this.qeIdentityJson_);
            }
            if (!this.mrEnclave_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(7, this.mrEnclave_);
            }
            if (!this.mrsigner_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(8, this.mrsigner_);
            }
            int i2 = this.status_;
            if (i2 != 0) {
                i += CodedOutputStream.computeInt32Size(9, i2);
            }
            this.memoizedSize = i + this.unknownFields.getSerializedSize();
            return this.memoizedSize;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RemoteAttestation)) {
                return super.equals(obj);
            }
            RemoteAttestation other = (RemoteAttestation) obj;
            if (getNonce().equals(other.getNonce()) && getQuote().equals(other.getQuote()) && getPemPckCertificate().equals(other.getPemPckCertificate()) && getPckCrl().equals(other.getPckCrl()) && getTcbInfoJson().equals(other.getTcbInfoJson()) && getQeIdentityJson().equals(other.getQeIdentityJson()) && getMrEnclave().equals(other.getMrEnclave()) && getMrsigner().equals(other.getMrsigner()) && getStatus() == other.getStatus() && this.unknownFields.equals(other.unknownFields)) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash = ((((((((((779 + getDescriptor().hashCode()) * 37) + 1) * 53) + getNonce().hashCode()) * 37) + 2) * 53) + getQuote().hashCode()) * 37) + 3;
            int hash2 = (((((((((((((((((((((((((hash * 53) + getPemPckCertificate().hashCode()) * 37) + 4) * 53) + getPckCrl().hashCode()) * 37) + 5) * 53) + getTcbInfoJson().hashCode()) * 37) + 6) * 53) + getQeIdentityJson().hashCode()) * 37) + 7) * 53) + getMrEnclave().hashCode()) * 37) + 8) * 53) + getMrsigner().hashCode()) * 37) + 9) * 53) + getStatus();
            int hashCode = (hash2 * 29) + this.unknownFields.hashCode();
            this.memoizedHashCode = hashCode;
            return hashCode;
        }

        public static RemoteAttestation parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RemoteAttestation parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RemoteAttestation parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RemoteAttestation parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RemoteAttestation parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RemoteAttestation parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RemoteAttestation parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static RemoteAttestation parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static RemoteAttestation parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static RemoteAttestation parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static RemoteAttestation parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static RemoteAttestation parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(RemoteAttestation prototype) {
            Builder builder = DEFAULT_INSTANCE.toBuilder();
            builder.mergeFrom(prototype);
            return builder;
        }

        public Builder toBuilder() {
            Builder builder = new Builder();
            if (this != DEFAULT_INSTANCE) {
                builder.mergeFrom(this);
            }
            return builder;
        }

        public static RemoteAttestation getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<RemoteAttestation> parser() {
            return PARSER;
        }

        public Parser<RemoteAttestation> getParserForType() {
            return PARSER;
        }

        public RemoteAttestation getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        private RemoteAttestation(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag != 10) {
                        if (tag != 18) {
                            if (tag != 26) {
                                if (tag != 34) {
                                    if (tag != 42) {
                                        if (tag != 50) {
                                            if (tag != 58) {
                                                if (tag != 66) {
                                                    if (tag != 72) {
                                                        if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                                                            done = true;
                                                        }
                                                    } else {
                                                        this.status_ = input.readInt32();
                                                    }
                                                } else {
                                                    this.mrsigner_ = input.readBytes();
                                                }
                                            } else {
                                                this.mrEnclave_ = input.readBytes();
                                            }
                                        } else {
                                            this.qeIdentityJson_ = input.readBytes();
                                        }
                                    } else {
                                        this.tcbInfoJson_ = input.readBytes();
                                    }
                                } else {
                                    this.pckCrl_ = input.readBytes();
                                }
                            } else {
                                this.pemPckCertificate_ = input.readBytes();
                            }
                        } else {
                            this.quote_ = input.readBytes();
                        }
                    } else {
                        this.nonce_ = input.readBytes();
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements RemoteAttestationOrBuilder {
            public ByteString mrEnclave_;
            public ByteString mrsigner_;
            public ByteString nonce_;
            public ByteString pckCrl_;
            public ByteString pemPckCertificate_;
            public ByteString qeIdentityJson_;
            public ByteString quote_;
            public int status_;
            public ByteString tcbInfoJson_;

            public Builder() {
                this.nonce_ = ByteString.EMPTY;
                this.quote_ = ByteString.EMPTY;
                this.pemPckCertificate_ = ByteString.EMPTY;
                this.pckCrl_ = ByteString.EMPTY;
                this.tcbInfoJson_ = ByteString.EMPTY;
                this.qeIdentityJson_ = ByteString.EMPTY;
                this.mrEnclave_ = ByteString.EMPTY;
                this.mrsigner_ = ByteString.EMPTY;
                maybeForceBuilderInitialization();
            }

            public Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return AndesCryptoKitProto.remoteAttestationFieldAccessorTable.ensureFieldAccessorsInitialized(RemoteAttestation.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = GeneratedMessageV3.alwaysUseFieldBuilders;
            }

            public Builder clear() {
                super.clear();
                ByteString byteString = ByteString.EMPTY;
                this.nonce_ = byteString;
                this.quote_ = byteString;
                this.pemPckCertificate_ = byteString;
                this.pckCrl_ = byteString;
                this.tcbInfoJson_ = byteString;
                this.qeIdentityJson_ = byteString;
                this.mrEnclave_ = byteString;
                this.mrsigner_ = byteString;
                this.status_ = 0;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return AndesCryptoKitProto.remoteAttestationDescriptor;
            }

            public RemoteAttestation getDefaultInstanceForType() {
                return RemoteAttestation.getDefaultInstance();
            }

            public RemoteAttestation build() {
                RemoteAttestation result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public RemoteAttestation buildPartial() {
                RemoteAttestation result = new RemoteAttestation(this, 0);
                result.nonce_ = this.nonce_;
                result.quote_ = this.quote_;
                result.pemPckCertificate_ = this.pemPckCertificate_;
                result.pckCrl_ = this.pckCrl_;
                result.tcbInfoJson_ = this.tcbInfoJson_;
                result.qeIdentityJson_ = this.qeIdentityJson_;
                result.mrEnclave_ = this.mrEnclave_;
                result.mrsigner_ = this.mrsigner_;
                result.status_ = this.status_;
                onBuilt();
                return result;
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof RemoteAttestation) {
                    mergeFrom((RemoteAttestation) other);
                } else {
                    super.mergeFrom(other);
                }
                return this;
            }

            public void mergeFrom(RemoteAttestation other) {
                if (other == RemoteAttestation.getDefaultInstance()) {
                    return;
                }
                if (other.getNonce() != ByteString.EMPTY) {
                    ByteString nonce = other.getNonce();
                    if (nonce != null) {
                        this.nonce_ = nonce;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getQuote() != ByteString.EMPTY) {
                    ByteString quote = other.getQuote();
                    if (quote != null) {
                        this.quote_ = quote;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getPemPckCertificate() != ByteString.EMPTY) {
                    ByteString pemPckCertificate = other.getPemPckCertificate();
                    if (pemPckCertificate != null) {
                        this.pemPckCertificate_ = pemPckCertificate;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getPckCrl() != ByteString.EMPTY) {
                    ByteString pckCrl = other.getPckCrl();
                    if (pckCrl != null) {
                        this.pckCrl_ = pckCrl;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getTcbInfoJson() != ByteString.EMPTY) {
                    ByteString tcbInfoJson = other.getTcbInfoJson();
                    if (tcbInfoJson != null) {
                        this.tcbInfoJson_ = tcbInfoJson;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getQeIdentityJson() != ByteString.EMPTY) {
                    ByteString qeIdentityJson = other.getQeIdentityJson();
                    if (qeIdentityJson != null) {
                        this.qeIdentityJson_ = qeIdentityJson;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getMrEnclave() != ByteString.EMPTY) {
                    ByteString mrEnclave = other.getMrEnclave();
                    if (mrEnclave != null) {
                        this.mrEnclave_ = mrEnclave;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getMrsigner() != ByteString.EMPTY) {
                    ByteString mrsigner = other.getMrsigner();
                    if (mrsigner != null) {
                        this.mrsigner_ = mrsigner;
                        onChanged();
                    } else {
                        throw null;
                    }
                }
                if (other.getStatus() != 0) {
                    this.status_ = other.getStatus();
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                RemoteAttestation parsedMessage = null;
                try {
                    parsedMessage = RemoteAttestation.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (RemoteAttestation) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFieldsProto3(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public static final class CipherMaterialV2 extends GeneratedMessageV3 implements MessageOrBuilder {
        public static final int CLIENTMATERIAL_FIELD_NUMBER = 1;
        public static final int HMAC_FIELD_NUMBER = 5;
        public static final int IV_FIELD_NUMBER = 4;
        public static final int REMOTEATTESTATION_FIELD_NUMBER = 3;
        public static final int SERVERMATERIAL_FIELD_NUMBER = 2;
        private static final CipherMaterialV2 DEFAULT_INSTANCE = new CipherMaterialV2();
        private static final Parser<CipherMaterialV2> PARSER = new AbstractParser<CipherMaterialV2>() {
            public CipherMaterialV2 parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new CipherMaterialV2(input, extensionRegistry, 0);
            }
        };
        private static final long serialVersionUID = 0;
        private ClientMaterial clientMaterial_;
        private boolean hmac_;
        private ByteString iv_;
        private byte memoizedIsInitialized = -1;
        private RemoteAttestation remoteAttestation_;
        private ServerMaterial serverMaterial_;

        private CipherMaterialV2() {
            this.iv_ = ByteString.EMPTY;
            this.hmac_ = false;
        }

        public Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            builder.clientMaterial_ = null;
            builder.serverMaterial_ = null;
            builder.remoteAttestation_ = null;
            builder.iv_ = ByteString.EMPTY;
            builder.maybeForceBuilderInitialization();
            return builder;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public CipherMaterialV2(GeneratedMessageV3.Builder builder, int unused) {
            this(builder);
        }

        private CipherMaterialV2(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        public CipherMaterialV2(CodedInputStream input, ExtensionRegistryLite extensionRegistry, int unused)
                throws InvalidProtocolBufferException {
            this(input, extensionRegistry);
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return AndesCryptoKitProto.cipherMaterialV2Descriptor;
        }

        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AndesCryptoKitProto.cipherMaterialV2FieldAccessorTable.ensureFieldAccessorsInitialized(CipherMaterialV2.class, Builder.class);
        }

        public boolean hasClientMaterial() {
            return this.clientMaterial_ != null;
        }

        public ClientMaterial getClientMaterial() {
            ClientMaterial clientMaterial = this.clientMaterial_;
            if (clientMaterial == null) {
                return ClientMaterial.getDefaultInstance();
            }
            return clientMaterial;
        }

        public ClientMaterialOrBuilder getClientMaterialOrBuilder() {
            return getClientMaterial();
        }

        public boolean hasServerMaterial() {
            return this.serverMaterial_ != null;
        }

        public ServerMaterial getServerMaterial() {
            ServerMaterial serverMaterial = this.serverMaterial_;
            if (serverMaterial == null) {
                return ServerMaterial.getDefaultInstance();
            }
            return serverMaterial;
        }

        public ServerMaterialOrBuilder getServerMaterialOrBuilder() {
            return getServerMaterial();
        }

        public boolean hasRemoteAttestation() {
            return this.remoteAttestation_ != null;
        }

        public RemoteAttestation getRemoteAttestation() {
            RemoteAttestation remoteAttestation = this.remoteAttestation_;
            if (remoteAttestation == null) {
                return RemoteAttestation.getDefaultInstance();
            }
            return remoteAttestation;
        }

        public RemoteAttestationOrBuilder getRemoteAttestationOrBuilder() {
            return getRemoteAttestation();
        }

        public ByteString getIv() {
            return this.iv_;
        }

        public boolean getHmac() {
            return this.hmac_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.clientMaterial_ != null) {
                output.writeMessage(1, getClientMaterial());
            }
            if (this.serverMaterial_ != null) {
                output.writeMessage(2, getServerMaterial());
            }
            if (this.remoteAttestation_ != null) {
                output.writeMessage(3, getRemoteAttestation());
            }
            if (!this.iv_.isEmpty()) {
                output.writeBytes(4, this.iv_);
            }
            boolean z = this.hmac_;
            if (z) {
                output.writeBool(5, z);
            }
            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int i;
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            if (this.clientMaterial_ != null) {
                i = 0 + CodedOutputStream.computeMessageSize(1, getClientMaterial());
            } else {
                i = 0;
            }
            if (this.serverMaterial_ != null) {
                i += CodedOutputStream.computeMessageSize(2, getServerMaterial());
            }
            if (this.remoteAttestation_ != null) {
                i += CodedOutputStream.computeMessageSize(3, getRemoteAttestation());
            }
            if (!this.iv_.isEmpty()) {
                i += CodedOutputStream.computeBytesSize(4, this.iv_);
            }
            boolean z = this.hmac_;
            if (z) {
                i += CodedOutputStream.computeBoolSize(5, z);
            }
            this.memoizedSize = i + this.unknownFields.getSerializedSize();
            return this.memoizedSize;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CipherMaterialV2)) {
                return super.equals(obj);
            }
            CipherMaterialV2 other = (CipherMaterialV2) obj;
            if (hasClientMaterial() != other.hasClientMaterial()) {
                return false;
            }
            if ((!hasClientMaterial() || getClientMaterial().equals(other.getClientMaterial())) && hasServerMaterial() == other.hasServerMaterial()) {
                if ((!hasServerMaterial() || getServerMaterial().equals(other.getServerMaterial())) && hasRemoteAttestation() == other.hasRemoteAttestation()) {
                    if ((!hasRemoteAttestation() || getRemoteAttestation().equals(other.getRemoteAttestation())) && getIv().equals(other.getIv()) && getHmac() == other.getHmac() && this.unknownFields.equals(other.unknownFields)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }

        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash2 = 779 + getDescriptor().hashCode();
            if (hasClientMaterial()) {
                hash2 = ((hash2 * 37) + 1) * 53;
                hash2 += getClientMaterial().hashCode();
            }
            if (hasServerMaterial()) {
                hash2 = ((hash2 * 37) + 2) * 53;
                hash2 += getServerMaterial().hashCode();
            }
            if (hasRemoteAttestation()) {
                hash2 = ((hash2 * 37) + 3) * 53;
                hash2 += getRemoteAttestation().hashCode();
            }
            int hash3 = (((((((hash2 * 37) + 4) * 53) + getIv().hashCode()) * 37) + 5) * 53) + Internal.hashBoolean(getHmac());
            int hash4 = (hash3 * 29) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash4;
            return hash4;
        }

        public static CipherMaterialV2 parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CipherMaterialV2 parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CipherMaterialV2 parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CipherMaterialV2 parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CipherMaterialV2 parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CipherMaterialV2 parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CipherMaterialV2 parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static CipherMaterialV2 parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CipherMaterialV2 parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static CipherMaterialV2 parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CipherMaterialV2 parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static CipherMaterialV2 parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CipherMaterialV2 prototype) {
            Builder builder = DEFAULT_INSTANCE.toBuilder();
            builder.mergeFrom(prototype);
            return builder;
        }

        public Builder toBuilder() {
            Builder builder = new Builder();
            if (this != DEFAULT_INSTANCE) {
                builder.mergeFrom(this);
            }
            return builder;
        }

        public static CipherMaterialV2 getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CipherMaterialV2> parser() {
            return PARSER;
        }

        public Parser<CipherMaterialV2> getParserForType() {
            return PARSER;
        }

        public CipherMaterialV2 getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        // A repeated sub-message tag is merged into the value read before it.
        private CipherMaterialV2(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag != 10) {
                        if (tag == 18) {
                            ServerMaterial.Builder subBuilder = this.serverMaterial_ != null ? this.serverMaterial_.toBuilder() : null;
                            ServerMaterial parseFrom = input.readMessage(ServerMaterial.parser(), extensionRegistry);
                            this.serverMaterial_ = parseFrom;
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(parseFrom);
                                this.serverMaterial_ = subBuilder.buildPartial();
                            }
                        } else if (tag != 26) {
                            if (tag == 34) {
                                this.iv_ = input.readBytes();
                            } else if (tag != 40) {
                                if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                            } else {
                                this.hmac_ = input.readBool();
                            }
                        } else {
                            RemoteAttestation.Builder subBuilder2 = this.remoteAttestation_ != null ? this.remoteAttestation_.toBuilder() : null;
                            RemoteAttestation parseFrom2 = input.readMessage(RemoteAttestation.parser(), extensionRegistry);
                            this.remoteAttestation_ = parseFrom2;
                            if (subBuilder2 != null) {
                                subBuilder2.mergeFrom(parseFrom2);
                                this.remoteAttestation_ = subBuilder2.buildPartial();
                            }
                        }
                    } else {
                        ClientMaterial.Builder subBuilder3 = this.clientMaterial_ != null ? this.clientMaterial_.toBuilder() : null;
                        ClientMaterial parseFrom3 = input.readMessage(ClientMaterial.parser(), extensionRegistry);
                        this.clientMaterial_ = parseFrom3;
                        if (subBuilder3 != null) {
                            subBuilder3.mergeFrom(parseFrom3);
                            this.clientMaterial_ = subBuilder3.buildPartial();
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MessageOrBuilder {
            public ClientMaterial clientMaterial_;
            public boolean hmac_;
            public ByteString iv_;
            public RemoteAttestation remoteAttestation_;
            public ServerMaterial serverMaterial_;

            public Builder() {
                this.clientMaterial_ = null;
                this.serverMaterial_ = null;
                this.remoteAttestation_ = null;
                this.iv_ = ByteString.EMPTY;
                maybeForceBuilderInitialization();
            }

            public Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return AndesCryptoKitProto.cipherMaterialV2FieldAccessorTable.ensureFieldAccessorsInitialized(CipherMaterialV2.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = GeneratedMessageV3.alwaysUseFieldBuilders;
            }

            public Builder clear() {
                super.clear();
                this.clientMaterial_ = null;
                this.serverMaterial_ = null;
                this.remoteAttestation_ = null;
                this.iv_ = ByteString.EMPTY;
                this.hmac_ = false;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return AndesCryptoKitProto.cipherMaterialV2Descriptor;
            }

            public CipherMaterialV2 getDefaultInstanceForType() {
                return CipherMaterialV2.getDefaultInstance();
            }

            public CipherMaterialV2 build() {
                CipherMaterialV2 result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public CipherMaterialV2 buildPartial() {
                CipherMaterialV2 result = new CipherMaterialV2(this, 0);
                result.clientMaterial_ = this.clientMaterial_;
                result.serverMaterial_ = this.serverMaterial_;
                result.remoteAttestation_ = this.remoteAttestation_;
                result.iv_ = this.iv_;
                result.hmac_ = this.hmac_;
                onBuilt();
                return result;
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof CipherMaterialV2) {
                    mergeFrom((CipherMaterialV2) other);
                } else {
                    super.mergeFrom(other);
                }
                return this;
            }

            public void mergeFrom(CipherMaterialV2 other) {
                if (other == CipherMaterialV2.getDefaultInstance()) {
                    return;
                }
                if (other.hasClientMaterial()) {
                    ClientMaterial clientMaterial = other.getClientMaterial();
                    if (this.clientMaterial_ != null) {
                        ClientMaterial.Builder subBuilder = ClientMaterial.newBuilder(this.clientMaterial_);
                        subBuilder.mergeFrom(clientMaterial);
                        this.clientMaterial_ = subBuilder.buildPartial();
                    } else {
                        this.clientMaterial_ = clientMaterial;
                    }
                    onChanged();
                }
                if (other.hasServerMaterial()) {
                    ServerMaterial serverMaterial = other.getServerMaterial();
                    if (this.serverMaterial_ != null) {
                        ServerMaterial.Builder subBuilder = ServerMaterial.newBuilder(this.serverMaterial_);
                        subBuilder.mergeFrom(serverMaterial);
                        this.serverMaterial_ = subBuilder.buildPartial();
                    } else {
                        this.serverMaterial_ = serverMaterial;
                    }
                    onChanged();
                }
                if (other.hasRemoteAttestation()) {
                    RemoteAttestation remoteAttestation = other.getRemoteAttestation();
                    if (this.remoteAttestation_ != null) {
                        RemoteAttestation.Builder subBuilder = RemoteAttestation.newBuilder(this.remoteAttestation_);
                        subBuilder.mergeFrom(remoteAttestation);
                        this.remoteAttestation_ = subBuilder.buildPartial();
                    } else {
                        this.remoteAttestation_ = remoteAttestation;
                    }
                    onChanged();
                }
                if (other.getIv() != ByteString.EMPTY) {
                    setIv(other.getIv());
                }
                if (other.getHmac()) {
                    this.hmac_ = other.getHmac();
                    onChanged();
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                CipherMaterialV2 parsedMessage = null;
                try {
                    parsedMessage = CipherMaterialV2.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CipherMaterialV2) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public void setIv(ByteString value) {
                if (value != null) {
                    this.iv_ = value;
                    onChanged();
                    return;
                }
                throw null;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFieldsProto3(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }
    }

    static {
        String[] descriptorData = {"\n\u0014AndesCryptoKit.proto\"S\n\u000eClientMaterial\u0012\u0019\n\u0011keystoreCipherDEK\u0018\u0001 \u0001(\f\u0012\u0013\n\u000bseCipherDEK\u0018\u0002 \u0001(\f\u0012\u0011\n\tsha256DEK\u0018\u0003 \u0001(\f\"=\n\u000eServerMaterial\u0012\u0014\n\fsymCipherDEK\u0018\u0001 \u0001(\f\u0012\u0015\n\rasymCipherDEK\u0018\u0002 \u0001(\f\"\u00be\u0001\n\u0011RemoteAttestation\u0012\r\n\u0005nonce\u0018\u0001 \u0001(\f\u0012\r\n\u0005quote\u0018\u0002 \u0001(\f\u0012\u0019\n\u0011pemPckCertificate\u0018\u0003 \u0001(\f\u0012\u000e\n\u0006pckCrl\u0018\u0004 \u0001(\f\u0012\u0013\n\u000btcbInfoJson\u0018\u0005 \u0001(\f\u0012\u0016\n\u000eqeIdentityJson\u0018\u0006 \u0001(\f\u0012\u0011\n\tmrEnclave\u0018\u0007 \u0001(\f\u0012\u0010\n\bmrsigner\u0018\b \u0001(\f\u0012\u000e\n\u0006status\u0018\t \u0001(\u0005\"\u00ad\u0001\n\u0010CipherMaterialV2\u0012'\n\u000eclientMaterial\u0018\u0001 \u0001(\u000b2\u000f.ClientMaterial\u0012'\n\u000eserverMaterial\u0018\u0002 \u0001(\u000b2\u000f.ServerMaterial\u0012-\n\u0011remoteAttestation\u0018\u0003 \u0001(\u000b2\u0012.RemoteAttestation\u0012\n\n\u0002iv\u0018\u0004 \u0001(\f\u0012\f\n\u0004hmac\u0018\u0005 \u0001(\bB-\n\u0016com.andes.crypto.protoB\u0013AndesCryptoKitProtob\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                AndesCryptoKitProto.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        Descriptors.Descriptor descriptor2 = descriptor.getMessageTypes().get(0);
        clientMaterialDescriptor = descriptor2;
        clientMaterialFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(descriptor2, new String[]{"KeystoreCipherDEK", "SeCipherDEK", "Sha256DEK"});
        Descriptors.Descriptor descriptor3 = descriptor.getMessageTypes().get(1);
        serverMaterialDescriptor = descriptor3;
        serverMaterialFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(descriptor3, new String[]{"SymCipherDEK", "AsymCipherDEK"});
        Descriptors.Descriptor descriptor4 = descriptor.getMessageTypes().get(2);
        remoteAttestationDescriptor = descriptor4;
        remoteAttestationFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(descriptor4, new String[]{"Nonce", "Quote", "PemPckCertificate", "PckCrl", "TcbInfoJson", "QeIdentityJson", "MrEnclave", "Mrsigner", "Status"});
        Descriptors.Descriptor descriptor5 = descriptor.getMessageTypes().get(3);
        cipherMaterialV2Descriptor = descriptor5;
        cipherMaterialV2FieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(descriptor5, new String[]{"ClientMaterial", "ServerMaterial", "RemoteAttestation", "Iv", "Hmac"});
    }
}
