/*
 * Computes a Diffie-Hellman style exchange over a fixed 32-bit modulus. resetRandnum picks a
 * private exponent, createNonce returns GENERATOR raised to it as eight hex digits, and
 * generateKey raises the peer's value to the same exponent and returns the result as four
 * big-endian bytes. resetRandnum must run before the other two, since an exponent left at 0 never
 * reaches the recursion's base case.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.security.SecureRandom;

class KeyExchange {
    private static KeyExchange instance = null;

    private static final int GENERATOR = 1684204733;
    private static final int MODULUS = 1958946343;

    private int appRpk;

    public KeyExchange() {

    }

    public static KeyExchange getInstance() {
        if (instance == null) {
            instance = new KeyExchange();
        }
        return instance;
    }

    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, 2 + i * 2), 16);
        }

        return data;
    }

    /**
     * Square-and-multiply by recursion on rk: powAndMod(g, 5) squares powAndMod(g, 2), which is g
     * squared, then multiplies by g once more. Products are formed in long, since values below
     * MODULUS squared stay under 2^62.
     */
    private int powAndMod(int g, int rk) {
        if (rk == 1)
            return g % MODULUS;
        if ((rk & 0x01) == 0) {
            long tmp = powAndMod(g, rk / 2);
            return (int) (tmp * tmp % MODULUS);
        } else {
            long tmp = powAndMod(g, (rk - 1) / 2);
            return (int) (tmp * tmp % MODULUS * g % MODULUS);
        }
    }

    public String createNonce() {
        return String.format("%08x", powAndMod(GENERATOR, appRpk));
    }

    public byte[] generateKey(int spk) {
        int key = powAndMod(spk, appRpk);
        DebugMessage.getInstance().debug("key generated", DebugMessage.DEBUG_NORMAL);
        return hexStringToByteArray(String.format("%08x", key));
    }

    public void resetRandnum() {
        // Yields 1 to MODULUS - 2, so the exponent is never 0.
        appRpk = new SecureRandom().nextInt(MODULUS - 2) + 1;
    }
}
