/*
 * Defines a Wire protobuf message for one app open: a nested KitAppApplicationEvent at tag 1, an
 * unsigned 64-bit timestamp, a deep-link string and a KitDeepLinkSourceType enum. It follows the
 * same path as the event it nests: Builder to constructor, newBuilder back to Builder, and a
 * private adapter that encodes in tag order and decodes into a Builder. The nested event goes
 * through its own ADAPTER for size, encode, decode and redact. An enum number this code does not
 * know is kept as an unknown field rather than lost.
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
 * Application Open Metrics
 */
public final class KitAppApplicationOpen extends Message<KitAppApplicationOpen, KitAppApplicationOpen.Builder> {
    public static final ProtoAdapter<KitAppApplicationOpen> ADAPTER = new ProtoAdapter_KitAppApplicationOpen();

    private static final long serialVersionUID = 0L;

    /**
     * Not applied by the Builder or adapter; an unset field stays null and is not encoded.
     */
    public static final Long DEFAULT_KIT_APP_OPEN_TS = 0L;

    public static final String DEFAULT_DEEP_LINK_URL = "";

    public static final KitDeepLinkSourceType DEFAULT_DEEP_LINK_SOURCE_TYPE = KitDeepLinkSourceType.KIT_APP_OPEN_NONE;

    /**
     * Base application event
     */
    @WireField(
            tag = 1,
            adapter = "com.belrorix.corekit.metrics.models.KitAppApplicationEvent#ADAPTER"
    )
    public final KitAppApplicationEvent kit_application_base_event;

    /**
     * Timestamp
     */
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#UINT64"
    )
    public final Long kit_app_open_ts;

    /**
     * The deep link url used to open the app
     */
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String deep_link_url;

    /**
     * The specific type of the deep link used to open the app
     */
    @WireField(
            tag = 4,
            adapter = "com.belrorix.corekit.metrics.models.KitDeepLinkSourceType#ADAPTER"
    )
    public final KitDeepLinkSourceType deep_link_source_type;

    public KitAppApplicationOpen(KitAppApplicationEvent kit_application_base_event, Long kit_app_open_ts, String deep_link_url, KitDeepLinkSourceType deep_link_source_type) {
        // Passes ByteString.EMPTY, so no unknown fields are attached.
        this(kit_application_base_event, kit_app_open_ts, deep_link_url, deep_link_source_type, ByteString.EMPTY);
    }

    public KitAppApplicationOpen(KitAppApplicationEvent kit_application_base_event, Long kit_app_open_ts, String deep_link_url, KitDeepLinkSourceType deep_link_source_type, ByteString unknownFields) {
        // The fields are final, so the nested event reference is fixed once the message is built.
        super(ADAPTER, unknownFields);
        this.kit_application_base_event = kit_application_base_event;
        this.kit_app_open_ts = kit_app_open_ts;
        this.deep_link_url = deep_link_url;
        this.deep_link_source_type = deep_link_source_type;
    }

    @Override
    public Builder newBuilder() {
        // The nested event is copied by reference; it is immutable too, so the original and the
        // builder can share it.
        Builder builder = new Builder();
        builder.kit_application_base_event = kit_application_base_event;
        builder.kit_app_open_ts = kit_app_open_ts;
        builder.deep_link_url = deep_link_url;
        builder.deep_link_source_type = deep_link_source_type;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof KitAppApplicationOpen)) return false;
        KitAppApplicationOpen o = (KitAppApplicationOpen) other;
        // The nested events are compared with their own equals, which includes their unknown
        // bytes, so a difference anywhere in the tree makes two opens unequal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(kit_application_base_event, o.kit_application_base_event)
                && Internal.equals(kit_app_open_ts, o.kit_app_open_ts)
                && Internal.equals(deep_link_url, o.deep_link_url)
                && Internal.equals(deep_link_source_type, o.deep_link_source_type);
    }

    @Override
    public int hashCode() {
        // A cached value where 0 means not yet computed. Example: with unknown hash u and only
        // deep_link_url set, with hash h, the result is u*37^4 + h*37 = u*1874161 + 37h, with int
        // overflow wrapping.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (kit_application_base_event != null ? kit_application_base_event.hashCode() : 0);
            result = result * 37 + (kit_app_open_ts != null ? kit_app_open_ts.hashCode() : 0);
            result = result * 37 + (deep_link_url != null ? deep_link_url.hashCode() : 0);
            result = result * 37 + (deep_link_source_type != null ? deep_link_source_type.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The nested event is printed through its own toString, so its fields appear inline.
        if (kit_application_base_event != null) builder.append(", kit_application_base_event=").append(kit_application_base_event);
        if (kit_app_open_ts != null) builder.append(", kit_app_open_ts=").append(kit_app_open_ts);
        if (deep_link_url != null) builder.append(", deep_link_url=").append(deep_link_url);
        if (deep_link_source_type != null) builder.append(", deep_link_source_type=").append(deep_link_source_type);
        return MessageToString.finish(builder, 0, 2, "KitAppApplicationOpen{", '}');
    }

    /**
     * Holds the nested event and timestamp in mutable fields; nothing is checked, so build accepts
     * nulls, including a missing base event.
     */
    public static final class Builder extends Message.Builder<KitAppApplicationOpen, Builder> {
        public KitAppApplicationEvent kit_application_base_event;

        public Long kit_app_open_ts;

        public String deep_link_url;

        public KitDeepLinkSourceType deep_link_source_type;

        public Builder() {
        }

        public Builder kit_application_base_event(KitAppApplicationEvent kit_application_base_event) {
            this.kit_application_base_event = kit_application_base_event;
            return this;
        }

        public Builder kit_app_open_ts(Long kit_app_open_ts) {
            this.kit_app_open_ts = kit_app_open_ts;
            return this;
        }

        public Builder deep_link_url(String deep_link_url) {
            this.deep_link_url = deep_link_url;
            return this;
        }

        public Builder deep_link_source_type(KitDeepLinkSourceType deep_link_source_type) {
            this.deep_link_source_type = deep_link_source_type;
            return this;
        }

        @Override
        public KitAppApplicationOpen build() {
            // Unknown fields gathered during decode, including unrecognised enum numbers, reach
            // the message here.
            return new KitAppApplicationOpen(kit_application_base_event, kit_app_open_ts, deep_link_url, deep_link_source_type, buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_KitAppApplicationOpen extends ProtoAdapter<KitAppApplicationOpen> {
        public ProtoAdapter_KitAppApplicationOpen() {
            super(FieldEncoding.LENGTH_DELIMITED, KitAppApplicationOpen.class);
        }

        @Override
        public int encodedSize(KitAppApplicationOpen value) {
            // encodedSizeWithTag for the nested event adds its tag and length prefix to the
            // event's own size; null fields count as 0.
            return KitAppApplicationEvent.ADAPTER.encodedSizeWithTag(1, value.kit_application_base_event)
                    + ProtoAdapter.UINT64.encodedSizeWithTag(2, value.kit_app_open_ts)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.deep_link_url)
                    + KitDeepLinkSourceType.ADAPTER.encodedSizeWithTag(4, value.deep_link_source_type)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, KitAppApplicationOpen value) throws IOException {
            // Order and content must match encodedSize; the nested event is written as a
            // length-delimited block through its adapter.
            KitAppApplicationEvent.ADAPTER.encodeWithTag(writer, 1, value.kit_application_base_event);
            ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.kit_app_open_ts);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.deep_link_url);
            KitDeepLinkSourceType.ADAPTER.encodeWithTag(writer, 4, value.deep_link_source_type);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public KitAppApplicationOpen decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // Reads tags until nextTag returns -1, then closes with the same token.
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1;) {
                switch (tag) {
                    case 1: builder.kit_application_base_event(KitAppApplicationEvent.ADAPTER.decode(reader)); break;
                    // The value is unsigned on the wire but held in a signed Long, so a number
                    // above Long.MAX_VALUE comes back negative.
                    case 2: builder.kit_app_open_ts(ProtoAdapter.UINT64.decode(reader)); break;
                    case 3: builder.deep_link_url(ProtoAdapter.STRING.decode(reader)); break;
                    case 4: {
                        try {
                            // Example: on-wire number 9 makes fromValue return null, and the
                            // adapter throws EnumConstantNotFoundException with value 9. The catch
                            // stores 9 as a VARINT unknown field at tag 4 and leaves
                            // deep_link_source_type unset, so encoding again writes 9 back from
                            // the unknown bytes.
                            builder.deep_link_source_type(KitDeepLinkSourceType.ADAPTER.decode(reader));
                        } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;
                    }
                    default: {
                        // Any other tag is read raw by its wire type and kept, so fields this type
                        // does not declare survive a decode and re-encode.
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
        public KitAppApplicationOpen redact(KitAppApplicationOpen value) {
            Builder builder = value.newBuilder();
            // Redaction reaches into the nested event, which strips its unknown fields as well; a
            // null base event is skipped.
            if (builder.kit_application_base_event != null) builder.kit_application_base_event = KitAppApplicationEvent.ADAPTER.redact(builder.kit_application_base_event);
            // Unknown fields, including any kept enum numbers, are dropped, but the timestamp,
            // link and source type stay.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
