/*
 * Checks the integrity bridge's app identity and its token requests, the scanner prerequisites the
 * page receives while the activity is resumed, and the receipt path from the document picker to
 * the written file. Each test starts the activity through the base class and reads the events the
 * page would get. The receipt helper stands in for the picker and returns the answer sent to the
 * page.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class IdentityScannerReceiptTest extends AppTest {
    /**
     * 43 characters, the length of an unpadded base64url SHA-256; adding "=" later makes the same
     * value invalid.
     */
    private static final String HASH = "Qm9uam91ciBsYSBwYWdlIGRlIHRlc3QgaW50ZWdyaXR";

    @Test
    public void appIdentityAndAnIntegrityTokenCarryingTheRequestHash() throws Exception {
        // These bytes are only hashed, and the expected digest is computed from them below.
        byte[] certificate = {48, -126, 1, 10, 2, 1};
        // The mutable package info is changed before start(), so the signing certificate is
        // already there when getAppIdentity reads it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        start();
        LorratroIntegrityBridge integrity = bridge("LorratroIntegrity");
        JSONObject identity = new JSONObject(integrity.getAppIdentity());
        assertEquals("com.lorratro.app.test", identity.getString("package_name"));
        assertEquals(10910, identity.getInt("version_code"));
        assertEquals("1.6.310", identity.getString("version_name"));
        // Same encoding as LorratroPresenceEnvelope.hash: SHA-256, base64url, no padding;
        // java.util.Base64 stands in for the Android class here.
        String digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate));
        assertEquals("[\"" + digest + "\"]", identity.getJSONArray("certificate_sha256_base64url").toString());

        integrity.requestIntegrityToken("integrity-01", HASH);
        // A second request while the first is pending is refused at once, before idle() lets the
        // first one finish.
        integrity.requestIntegrityToken("integrity-02", HASH);
        assertEquals("INTEGRITY_BUSY", last("lorratro-integrity-native").getString("error"));
        idle();
        JSONObject answer = last("lorratro-integrity-native");
        assertEquals("integrity-01", answer.getString("request_id"));
        // The token's middle dot-separated part is decoded as base64url JSON to reach its claims.
        String payload = answer.getString("token").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        // The hash given to the request comes back unchanged in the token's claims.
        assertEquals(HASH, claims.getString("requestHash"));
        assertEquals(839_277_013_868L, claims.getLong("cloudProjectNumber"));

        // The trailing "=" makes the value 44 characters, and it is refused with
        // INTEGRITY_HASH_INVALID.
        integrity.requestIntegrityToken("integrity-03", HASH + "=");
        assertEquals("INTEGRITY_HASH_INVALID", last("lorratro-integrity-native").getString("error"));
        integrity.requestIntegrityToken("integrity-04", HASH);
        // Cancelling before idle() ends the request with INTEGRITY_CANCELLED instead of a token.
        integrity.cancelIntegrityToken("integrity-04");
        idle();
        assertEquals("INTEGRITY_CANCELLED", last("lorratro-integrity-native").getString("error"));
        // Busy, token, invalid and cancelled: four events, so the cancelled request sends nothing
        // further after idle().
        assertEquals(4, events("lorratro-integrity-native").size());
    }

    @Test
    public void scannerPrerequisitesFollowTheDeviceWhileResumedAndOpenTheirSettings() throws Exception {
        BluetoothAdapter adapter = bluetooth();
        // Bluetooth is present and permitted but off, so the first report must say "off".
        adapter.disable();
        grant(BLE);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        start();
        idle();
        JSONObject resumed = last("lorratro-scanner-prerequisites");
        assertEquals("off", resumed.getString("ble"));
        // Nothing in this setup provides a network or NFC, so the first report says offline and
        // unsupported.
        assertEquals("offline", resumed.getString("internet"));
        assertEquals("unsupported", resumed.getString("nfc"));
        adapter.enable();
        // The state-change broadcast makes the resumed activity send a new report once idle()
        // delivers it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals("ready", last("lorratro-scanner-prerequisites").getString("ble"));

        // Pausing calls scanner.stop(), so the broadcast after it must add no event.
        controller.pause();
        int sent = events("lorratro-scanner-prerequisites").size();
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals(sent, events("lorratro-scanner-prerequisites").size());

        // Opening settings still works while paused; "nfc" starts the NFC settings screen, and an
        // unknown key such as "wifi" starts nothing.
        activity.openScannerSettings("nfc");
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.openScannerSettings("wifi");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Asks for the receipt, chooses a file for it, and returns the page's answer and the file. */
    private JSONObject saveReceipt(String text, File file) throws Exception {
        activity.saveReceipt(text);
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("application/pdf", asked.intent.getType());
        Uri chosen = Uri.fromFile(file);
        // The content resolver hands out a stream on the temporary file, so
        // DonationReceiptPdf.write fills a file the test can read.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, new FileOutputStream(file));
        // Delivers the picker's answer through onActivityResult, which writes the receipt and
        // sends the page's event before this returns.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        return last("lorratro-receipt-native");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReceiptIsLaidOutOnPagesInTheChosenFile() throws Exception {
        start();
        File file = File.createTempFile("receipt", ".pdf");
        String paragraph = "Un long paragraphe qui parle de dons ".repeat(40).trim();
        // The CRLF and the blank line check that line ends of either kind, and an empty line,
        // record no text line of their own.
        StringBuilder text = new StringBuilder("JUSTIFICATIF DE DONS\r\n\nDon du 3 mars : 12 €\n").append(paragraph).append('\n');
        for (int line = 1; line <= 50; line++) text.append("Ligne ").append(line).append('\n');
        text.append("Total net : 42 €");
        assertTrue(saveReceipt(text.toString(), file).getBoolean("saved"));
        // The file as recorded through the TextPdfDocument shadow, one line per drawn text line,
        // with "page N" lines between pages.
        List<String> written = Files.readAllLines(file.toPath());
        assertEquals("page 1", written.get(0));
        int heading = written.indexOf("44,105 *JUSTIFICATIF DE DONS");
        // The recorded line that follows the heading is the donation line, so neither the "\r" nor
        // the blank line gave a line.
        assertEquals("44,132 Don du 3 mars : 12 €", written.get(heading + 1));
        int first = heading + 2, after = first;
        while (!written.get(after).endsWith(" Ligne 1")) after++;
        assertTrue(after - first > 10);
        // Joining the wrapped lines with spaces, after dropping their "44,<n> " prefixes, must
        // give back the paragraph exactly, so wrapping loses or splits no word.
        assertEquals(paragraph, String.join(" ", written.subList(first, after)).replaceAll("44,\\d+ ", ""));
        int second = written.indexOf("page 2");
        // Page 1 ends on "Ligne 24", and "Ligne 25" is the seventh recorded line after the "page
        // 2" marker.
        assertEquals("44,772 Ligne 24", written.get(second - 1));
        assertEquals("44,105 Ligne 25", written.get(second + 7));
        assertEquals("44,521 *Total net : 42 €", written.get(written.size() - 1));

        File tooLong = File.createTempFile("receipt", ".pdf");
        // 4,300 lines are refused: the write throws, onActivityResult answers
        // RECEIPT_WRITE_FAILED, and the chosen file stays empty.
        JSONObject refused = saveReceipt("Ligne\n".repeat(4_300), tooLong);
        assertFalse(refused.getBoolean("saved"));
        assertEquals("RECEIPT_WRITE_FAILED", refused.getString("error"));
        assertEquals(0, tooLong.length());
    }
}
