/*
 * Defines an immutable Wire protobuf message with four string fields and one boolean, tagged 1 to
 * 5, and keeps any unrecognised bytes as unknown fields. Values go into the nested Builder, and
 * build passes them to the six-argument constructor; newBuilder copies a message back into a
 * Builder for editing. The private adapter encodes a message to bytes and decodes bytes into a
 * Builder, so decoding uses the same construction path. equals, hashCode, toString, the Builder
 * and the adapter each list all five fields, so a new field must be added to every one of them.
 */
package com.belrorix.corekit.metrics.models;

import com.belrorix.corekit.internal.MessageToString;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

/**
 * Base Metrics Schema for Kit Applications.
 */
public final class KitAppApplicationEvent extends Message<KitAppApplicationEvent, KitAppApplicationEvent.Builder> {
    /**
     * The codec for this type, handed to the superclass by every constructor;
     * KitAppApplicationOpen also uses it for its nested field at tag 1.
     */
    public static final ProtoAdapter<KitAppApplicationEvent> ADAPTER = new ProtoAdapter_KitAppApplicationEvent();

    private static final long serialVersionUID = 0L;

    /**
     * The Builder and adapter never read these DEFAULT_ values: a field left unset stays null, and
     * the adapter writes no bytes for it.
     */
    public static final String DEFAULT_KIT_APP_ID = "";

    public static final String DEFAULT_OAUTH_CLIENT_ID = "";

    public static final String DEFAULT_NATIVE_GAME_INSTALL_ID = "";

    public static final Boolean DEFAULT_FIRST_OPEN_SINCE_INSTALL = false;

    public static final String DEFAULT_APP_VERSION = "";

    /**
     * The Kit Application ID.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String kit_app_id;

    /**
     * The OAuth client id
     */
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String oauth_client_id;

    /**
     * The id of the native game install
     */
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String native_game_install_id;

    /**
     * Whether this is the first open since install
     */
    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL"
    )
    public final Boolean first_open_since_install;

    /**
     * The version of the app
     */
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String app_version;

    public KitAppApplicationEvent(String kit_app_id, String oauth_client_id, String native_game_install_id, Boolean first_open_since_install, String app_version) {
        // Passes ByteString.EMPTY, so a message built this way carries no unknown fields.
        this(kit_app_id, oauth_client_id, native_game_install_id, first_open_since_install, app_version, ByteString.EMPTY);
    }

    public KitAppApplicationEvent(String kit_app_id, String oauth_client_id, String native_game_install_id, Boolean first_open_since_install, String app_version, ByteString unknownFields) {
        // The superclass keeps the adapter and unknown bytes; the final fields are then set once,
        // so a built message cannot change.
        super(ADAPTER, unknownFields);
        this.kit_app_id = kit_app_id;
        this.oauth_client_id = oauth_client_id;
        this.native_game_install_id = native_game_install_id;
        this.first_open_since_install = first_open_since_install;
        this.app_version = app_version;
    }

    @Override
    public Builder newBuilder() {
        // Copies each field and the unknown bytes into a fresh Builder; later edits to the builder
        // leave this message as it was.
        Builder builder = new Builder();
        builder.kit_app_id = kit_app_id;
        builder.oauth_client_id = oauth_client_id;
        builder.native_game_install_id = native_game_install_id;
        builder.first_open_since_install = first_open_since_install;
        builder.app_version = app_version;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof KitAppApplicationEvent)) return false;
        KitAppApplicationEvent o = (KitAppApplicationEvent) other;
        // Unknown bytes are compared first, so two events with equal known fields but different
        // preserved unknown fields are unequal; Internal.equals counts two nulls as equal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(kit_app_id, o.kit_app_id)
                && Internal.equals(oauth_client_id, o.oauth_client_id)
                && Internal.equals(native_game_install_id, o.native_game_install_id)
                && Internal.equals(first_open_since_install, o.first_open_since_install)
                && Internal.equals(app_version, o.app_version);
    }

    @Override
    public int hashCode() {
        // The superclass caches the hash in a field where 0 means not yet computed; a message
        // whose real hash is 0 just recomputes the same value on each call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            // Each step multiplies by 37 and adds the next field's hash, with null counting as 0
            // and int overflow wrapping. Example: with unknown-field hash u and only kit_app_id
            // set, with hash h, the result is u*37^5 + h*37^4 = u*69343957 + h*1874161.
            result = result * 37 + (kit_app_id != null ? kit_app_id.hashCode() : 0);
            result = result * 37 + (oauth_client_id != null ? oauth_client_id.hashCode() : 0);
            result = result * 37 + (native_game_install_id != null ? native_game_install_id.hashCode() : 0);
            result = result * 37 + (first_open_since_install != null ? first_open_since_install.hashCode() : 0);
            result = result * 37 + (app_version != null ? app_version.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only non-null fields appear, each written as ", name=value"; the text then goes to
        // MessageToString.finish with the type-name prefix and the closing brace.
        if (kit_app_id != null) builder.append(", kit_app_id=").append(kit_app_id);
        if (oauth_client_id != null) builder.append(", oauth_client_id=").append(oauth_client_id);
        if (native_game_install_id != null) builder.append(", native_game_install_id=").append(native_game_install_id);
        if (first_open_since_install != null) builder.append(", first_open_since_install=").append(first_open_since_install);
        if (app_version != null) builder.append(", app_version=").append(app_version);
        return MessageToString.finish(builder, 0, 2, "KitAppApplicationEvent{", '}');
    }

    /**
     * A mutable staging object whose setters return the builder so calls can chain. No setter
     * checks its argument, so build accepts any mix of null and set fields.
     */
    public static final class Builder extends Message.Builder<KitAppApplicationEvent, Builder> {
        public String kit_app_id;

        public String oauth_client_id;

        public String native_game_install_id;

        public Boolean first_open_since_install;

        public String app_version;

        public Builder() {
        }

        public Builder kit_app_id(String kit_app_id) {
            this.kit_app_id = kit_app_id;
            return this;
        }

        public Builder oauth_client_id(String oauth_client_id) {
            this.oauth_client_id = oauth_client_id;
            return this;
        }

        public Builder native_game_install_id(String native_game_install_id) {
            this.native_game_install_id = native_game_install_id;
            return this;
        }

        public Builder first_open_since_install(Boolean first_open_since_install) {
            this.first_open_since_install = first_open_since_install;
            return this;
        }

        public Builder app_version(String app_version) {
            this.app_version = app_version;
            return this;
        }

        @Override
        public KitAppApplicationEvent build() {
            // buildUnknownFields collects the bytes added through addUnknownField(s), so unknown
            // fields that were copied or decoded reach the new message.
            return new KitAppApplicationEvent(kit_app_id, oauth_client_id, native_game_install_id, first_open_since_install, app_version, buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_KitAppApplicationEvent extends ProtoAdapter<KitAppApplicationEvent> {
        public ProtoAdapter_KitAppApplicationEvent() {
            super(FieldEncoding.LENGTH_DELIMITED, KitAppApplicationEvent.class);
        }

        @Override
        public int encodedSize(KitAppApplicationEvent value) {
            // Must match encode byte for byte. A null field adds 0, and the unknown bytes count at
            // their raw size because encode writes them unchanged.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.kit_app_id)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.oauth_client_id)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.native_game_install_id)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(4, value.first_open_since_install)
                    + ProtoAdapter.STRING.encodedSizeWithTag(5, value.app_version)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, KitAppApplicationEvent value) throws IOException {
            // Fields are written in tag order, then the unknown bytes; a null field writes
            // nothing. A decoded event that is encoded again keeps its unrecognised fields, now
            // placed after the known ones.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.kit_app_id);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.oauth_client_id);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.native_game_install_id);
            ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.first_open_since_install);
            ProtoAdapter.STRING.encodeWithTag(writer, 5, value.app_version);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public KitAppApplicationEvent decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // The token from beginMessage must go back to endMessage; nextTag returns -1 once this
            // message's bytes are used up.
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1;) {
                switch (tag) {
                    // If a tag occurs more than once, the setter replaces the earlier value, so
                    // the last one wins.
                    case 1: builder.kit_app_id(ProtoAdapter.STRING.decode(reader)); break;
                    case 2: builder.oauth_client_id(ProtoAdapter.STRING.decode(reader)); break;
                    case 3: builder.native_game_install_id(ProtoAdapter.STRING.decode(reader)); break;
                    case 4: builder.first_open_since_install(ProtoAdapter.BOOL.decode(reader)); break;
                    case 5: builder.app_version(ProtoAdapter.STRING.decode(reader)); break;
                    default: {
                        // Unrecognised tags are read with the raw adapter for their wire type and
                        // stored instead of dropped.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public KitAppApplicationEvent redact(KitAppApplicationEvent value) {
            // Only unknown fields are cleared; all five known values survive redaction.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
