/*
 * Lists the deep-link source kinds with their protobuf numbers 0 to 4 and provides a Wire adapter
 * that converts between those numbers and the constants.
 */
package com.belrorix.corekit.metrics.models;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

/**
 * DeepLink Source Type
 */
public enum KitDeepLinkSourceType implements WireEnum {
    KIT_APP_OPEN_NONE(0),

    KIT_APP_OPEN_LOGIN_KIT(1),

    KIT_APP_OPEN_INVITE_PROFILE(2),

    KIT_APP_OPEN_INVITE_GAME(3),

    KIT_APP_OPEN_TOKEN_PURCHASE(4);

    public static final ProtoAdapter<KitDeepLinkSourceType> ADAPTER = new ProtoAdapter_KitDeepLinkSourceType();

    private final int value;

    KitDeepLinkSourceType(int value) {
        this.value = value;
    }

    /**
     * The reverse lookup the adapter uses. A number outside 0 to 4 returns null instead of
     * throwing: 4 gives KIT_APP_OPEN_TOKEN_PURCHASE, 5 gives null.
     */
    public static KitDeepLinkSourceType fromValue(int value) {
        switch (value) {
            case 0:
                return KIT_APP_OPEN_NONE;
            case 1:
                return KIT_APP_OPEN_LOGIN_KIT;
            case 2:
                return KIT_APP_OPEN_INVITE_PROFILE;
            case 3:
                return KIT_APP_OPEN_INVITE_GAME;
            case 4:
                return KIT_APP_OPEN_TOKEN_PURCHASE;
            default:
                return null;
        }
    }

    @Override
    public int getValue() {
        // The number written on the wire for this constant.
        return value;
    }

    private static final class ProtoAdapter_KitDeepLinkSourceType extends EnumAdapter<KitDeepLinkSourceType> {
        ProtoAdapter_KitDeepLinkSourceType() {
            super(KitDeepLinkSourceType.class);
        }

        @Override
        protected KitDeepLinkSourceType fromValue(int value) {
            // Wire's EnumAdapter turns a null from this lookup into EnumConstantNotFoundException,
            // which KitAppApplicationOpen catches while decoding.
            return KitDeepLinkSourceType.fromValue(value);
        }
    }
}
