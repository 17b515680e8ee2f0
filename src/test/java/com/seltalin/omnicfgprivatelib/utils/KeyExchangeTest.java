/*
 * Runs two KeyExchange instances as the app and the device, hands each the other's nonce parsed
 * from hex, and checks that they derive equal keys and that OmniCrypt gives the same ciphertext
 * under either key.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {

    /** The app and the device each send a nonce and derive the same 4-byte key for OmniCrypt. */
    @Test
    public void bothSidesDeriveTheSameKey() {
        KeyExchange app = new KeyExchange();
        KeyExchange device = new KeyExchange();
        // Both sides reset before making a nonce, so each starts from a new random number.
        app.resetRandnum();
        device.resetRandnum();
        String appNonce = app.createNonce();
        // Eight characters, because the other side reads the nonce back as a hex int.
        assertEquals(8, appNonce.length());

        byte[] appKey = app.generateKey(Integer.parseInt(device.createNonce(), 16));
        byte[] deviceKey = device.generateKey(Integer.parseInt(appNonce, 16));
        assertArrayEquals(appKey, deviceKey);

        byte[] plain = "ssid=home\npass=12345678".getBytes();
        String cipher = OmniCrypt.getInstance().getCipherText(plain, appKey);
        assertNotNull(cipher);
        // Equal ciphertexts from equal keys show that the encryption depends only on the key and
        // the plaintext.
        assertEquals(cipher, OmniCrypt.getInstance().getCipherText(plain, deviceKey));
    }
}
