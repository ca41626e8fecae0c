/*
 * Stand-in for a physical NFC tag, compiled with the tests. Robolectric has no NFC controller, so
 * this plays the controller's tag service for one NDEF tag: it answers connect, presence and the
 * read of the tag's NDEF message, as a tag in the field would. Robolectric's shadow of
 * BasicTagTechnology.connect() only sets a flag of its own, so the tag marks NDEF as its connected
 * technology itself, which Ndef.getNdefMessage() checks.
 */
package com.lorratro.app;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

final class PlayedNdefTag {
    private PlayedNdefTag() {}

    static Tag holding(NdefMessage message) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "ndefRead" -> message;
                case "isTagUpToDate", "isNdef", "isPresent" -> true;
                default -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            });
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[] {4, 17, 34, 51}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 1L, service);
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
