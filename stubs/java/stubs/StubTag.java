package stubs;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Stand-in for a water card, an NFC tag (a device): it holds an NDEF message, a capacity and a
 * writable flag, and answers the NDEF reads and writes that android.nfc.tech.Ndef makes through
 * the tag service. Robolectric's BasicTagTechnology.connect never reaches the tag, so each Tag
 * handed out is already connected to NDEF.
 */
public final class StubTag {

    private static final int NFC_A = 1, NDEF = 6;

    private final byte[] uid;
    private final int capacity;
    private final boolean writable;
    public volatile NdefMessage message;

    public StubTag(byte[] uid, NdefMessage message, int capacity, boolean writable) {
        this.uid = uid;
        this.message = message;
        this.capacity = capacity;
        this.writable = writable;
    }

    /** The card as the reader sees it, ready for Ndef.get. */
    public Tag tag() {
        Bundle x = new Bundle();
        x.putParcelable("ndefmsg", message);
        x.putInt("ndefmaxlength", capacity);
        x.putInt("ndefcardstate", writable ? 2 : 1);
        x.putInt("ndeftype", 2);
        Tag t = new Tag(uid, new int[]{NDEF}, new Bundle[]{x}, 1, 1L, service());
        t.setConnectedTechnology(NDEF);
        return t;
    }

    /** A card with no NDEF: only its UID can be read. */
    public static Tag withoutNdef(byte[] uid) {
        return new Tag(uid, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 1, 1L, null);
    }

    private INfcTag service() {
        return (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "isNdef": case "isPresent": case "isTagUpToDate": return true;
                        case "ndefIsWritable": return writable;
                        case "ndefRead": return message;
                        case "ndefWrite":
                            NdefMessage n = (NdefMessage) a[1];
                            if (!writable || n.toByteArray().length > capacity) return -1;   // an I/O error
                            message = n;
                            return 0;
                        default:
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
                    }
                });
    }
}
