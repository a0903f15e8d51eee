/*
 * Tests Prime The Spike: the credentials dialog, the stored credentials, how they load into the
 * static generator, and the encrypted header token. Each test begins and ends by disposing windows
 * and deleting the stored credentials, since both outlast a single test. The token test derives
 * the key and the HMAC itself from the shared secret and salt, then decrypts the token to read its
 * fields.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Prime The Spike: the dialog, stored credentials and the header token. */
class SpikeTest {
    private static final String TITLE = "Prime The Spike - RentaRix Authentication";

    /**
     * The same cleanup runs both before and after every test.
     */
    @BeforeEach
    @AfterEach
    void noCredentials() {
        disposeAllWindows();
        SpikeCredentials.deleteCredentials();
    }

    private JDialog openDialog() {
        // showDialog runs on its own thread; the test waits for the dialog by its title.
        new Thread(() -> SpikeAuthDialog.showDialog(null)).start();
        return awaitDialog(TITLE);
    }

    @Test
    void dialogSavesRefusesEmptyFieldsAndClears() {
        JDialog dialog = openDialog();
        // The username field is the only text field that is not a password field.
        JTextField user = find(dialog, JTextField.class, f -> !(f instanceof JPasswordField));
        JPasswordField password = find(dialog, JPasswordField.class, f -> true);
        // An empty username, and then an empty password, each produce an in-dialog message instead
        // of a save.
        click(dialog, "Prime The Spike");
        await("refusal", () -> !findAll(dialog, JLabel.class, l -> "Please enter your username".equals(l.getText())).isEmpty());
        onEdt(() -> user.setText("alice"));
        click(dialog, "Prime The Spike");
        await("refusal", () -> !findAll(dialog, JLabel.class, l -> "Please enter your password".equals(l.getText())).isEmpty());

        onEdt(() -> password.setText("s3cret"));
        click(dialog, "Prime The Spike");
        // With both fields filled, the click loads the credentials into the generator and closes
        // the dialog.
        assertTrue(SpikeGenerator.hasCredentials());
        await("dialog closes", () -> !dialog.isDisplayable());

        JDialog reopened = openDialog();
        // Reopening the dialog fills in the stored username.
        assertEquals("alice", onEdtGet(find(reopened, JTextField.class, f -> !(f instanceof JPasswordField))::getText));
        clickLater(reopened, "Clear");
        // Clear asks for confirmation, then removes both the stored credentials and the
        // generator's copy.
        answer("Clear Credentials", "Yes");
        await("cleared", () -> !findAll(reopened, JLabel.class, l -> "Credentials cleared".equals(l.getText())).isEmpty());
        assertNull(SpikeCredentials.loadCredentials());
        assertFalse(SpikeGenerator.hasCredentials());
    }

    @Test
    void storedCredentialsLoadIntoTheGenerator() {
        // Nothing is stored yet, so loading reports false.
        assertFalse(SpikeCredentials.loadIntoGenerator());
        assertTrue(SpikeCredentials.saveCredentials("bob", "pw"));
        // The generator is cleared first, so the values it then holds must come from storage.
        SpikeGenerator.clearCredentials();
        assertTrue(SpikeCredentials.loadIntoGenerator());
        assertEquals("bob", SpikeGenerator.getUsername());
        // Storage returns the username with the hashed password, not the plain one.
        assertArrayEquals(new String[] {"bob", SpikeGenerator.hashPassword("pw")}, SpikeCredentials.loadCredentials());
        assertEquals("bob", SpikeCredentials.getStoredUsername());
    }

    @Test
    void tokenDecryptsWithTheSharedSecretAndItsHmacHolds() throws Exception {
        SpikeGenerator.setCredentials("alice", "s3cret");
        long before = Instant.now().getEpochSecond();
        // The token is URL-safe Base64 of a 16-byte IV, a 32-byte HMAC-SHA256, and then the
        // ciphertext.
        byte[] token = Base64.getUrlDecoder().decode(SpikeGenerator.getSpikeHeadersMap().get("X-RentaRix-Spike"));
        byte[] iv = Arrays.copyOfRange(token, 0, 16);
        byte[] hmac = Arrays.copyOfRange(token, 16, 48);
        byte[] encrypted = Arrays.copyOfRange(token, 48, token.length);

        // The key is PBKDF2-HMAC-SHA256 over the shared secret and salt, with 100000 iterations
        // and 256 bits; the same key serves both the HMAC and AES.
        SecretKeySpec key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
            new PBEKeySpec(SpikeKey.SPIKE_SECRET.toCharArray(), SpikeKey.SPIKE_SALT, 100000, 256)).getEncoded(), "AES");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // The HMAC covers the IV followed by the ciphertext.
        mac.update(iv);
        assertArrayEquals(hmac, mac.doFinal(encrypted));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // The plaintext has six "|"-separated fields: a product tag, a version, the username, the
        // hashed password, the issue time in epoch seconds, and 32 lowercase hex characters.
        String[] payload = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).split("\\|");
        assertEquals("IJB", payload[0]);
        assertEquals("1.1.0", payload[1]);
        assertEquals("alice", payload[2]);
        assertEquals(SpikeGenerator.hashPassword("s3cret"), payload[3]);
        assertTrue(Long.parseLong(payload[4]) >= before);
        assertTrue(payload[5].matches("[0-9a-f]{32}"));
        // Reused while fresh
        assertEquals(SpikeGenerator.getSpike(), SpikeGenerator.getSpike());
    }
}
