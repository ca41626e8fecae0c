/*
 * Checks that the Wire-generated KitAppApplicationOpen message survives an encode and decode round
 * trip, and that its encoded size matches the bytes written. It also checks that a deep-link enum
 * value it does not know decodes to null yet re-encodes byte for byte. Redaction must strip
 * unknown fields at both levels of nesting, and toString must leave out null fields.
 */
package com.lorratro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrorix.corekit.metrics.models.KitAppApplicationEvent;
import com.belrorix.corekit.metrics.models.KitAppApplicationOpen;
import com.belrorix.corekit.metrics.models.KitDeepLinkSourceType;
import com.squareup.wire.FieldEncoding;

import okio.ByteString;

import org.junit.Test;

public class MetricsModelsTest {
    @Test
    public void appOpenRoundTripsKeepsUnknownDeepLinkTypesAndRedactsThem() throws Exception {
        KitAppApplicationEvent base = new KitAppApplicationEvent("kit-1", "oauth-2", "install-3", true, "1.6.310");
        KitAppApplicationOpen open = new KitAppApplicationOpen(base, 1_700_000_000_000L, "lorratro://scan", KitDeepLinkSourceType.KIT_APP_OPEN_INVITE_GAME);
        byte[] bytes = KitAppApplicationOpen.ADAPTER.encode(open);
        assertEquals(open, KitAppApplicationOpen.ADAPTER.decode(bytes));
        // encodedSize must agree with the real encode output, because a length-delimited parent
        // relies on that size being exact.
        assertEquals(bytes.length, KitAppApplicationOpen.ADAPTER.encodedSize(open));

        // Tag 4 (varint) holding 7, a deep-link type outside 0..4.
        byte[] outside = {0x20, 0x07};
        KitAppApplicationOpen decoded = KitAppApplicationOpen.ADAPTER.decode(outside);
        assertNull(decoded.deep_link_source_type);
        // The unrecognised value is kept among the unknown fields, so re-encoding reproduces both
        // input bytes even though the typed field reads null.
        assertArrayEquals(outside, KitAppApplicationOpen.ADAPTER.encode(decoded));

        // Tag 9 is not a field of the base event, so it is carried as an unknown field, and
        // redaction has to remove it from the nested message as well as from the outer one.
        KitAppApplicationEvent extendedBase = base.newBuilder().addUnknownField(9, FieldEncoding.VARINT, 1L).build();
        KitAppApplicationOpen redacted = KitAppApplicationOpen.ADAPTER.redact(
            decoded.newBuilder().kit_application_base_event(extendedBase).kit_app_open_ts(5L).build());
        assertEquals(ByteString.EMPTY, redacted.unknownFields());
        assertEquals(base, redacted.kit_application_base_event);
        assertEquals(ByteString.EMPTY, redacted.kit_application_base_event.unknownFields());
        // Null fields are omitted from toString, and an all-null message prints as empty braces.
        assertEquals("KitAppApplicationOpen{kit_app_open_ts=5, deep_link_url=x}",
            new KitAppApplicationOpen(null, 5L, "x", null).toString());
        assertEquals("KitAppApplicationOpen{}", new KitAppApplicationOpen(null, null, null, null).toString());
    }
}
