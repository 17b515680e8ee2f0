/*
 * Encrypts a payload with Triple DES under a 24-byte key expanded from 4 bytes. Before encrypting,
 * it appends 4 bytes of an MD5 digest taken over the payload plus the phase bytes. getInstance
 * hands out one lazily created object, but phase is static, so setPhase changes hashing for every
 * caller.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption related utility class.
 */

public class OmniCrypt {

  /**
   * Encryption algorithm.
   */
  private static final String CIPHER_TRANSFORM = "DESede";
  /**
   * Secret key byte length.
   */
  private static final int KEY_BYTE_NUM = 4;
  /**
   * Hash seed byte array.
   */
  private static byte[] phase = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

  private static OmniCrypt instance = null;

  /**
   * Extend the key length from 4 to 24 bytes.<br>
   * The extended key byte array is longer than key byte array.
   * 
   * @param key
   * 4 bytes of key without extension.
   * @return
   * 24 bytes of key with extension byte array
   * @throws Exception
   */
  private byte[] extendKey(byte[] key) throws Exception {
    // Writes the key and then five permutations, each made from the one before. For abcd this
    // gives abcd abdc acdb acbd adbc adcb, 24 bytes in all, which DESede needs. Byte 0 never
    // moves.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.reset();
    bos.write(key);
    byte[] keyExt = null;
    keyExt = this.swapByte(key, 2, 3);
    bos.write(keyExt);

    keyExt = this.swapByte(keyExt, 1, 3);
    bos.write(keyExt);
    keyExt = this.swapByte(keyExt, 2, 3);
    bos.write(keyExt);
    keyExt = this.swapByte(keyExt, 1, 3);
    bos.write(keyExt);
    keyExt = this.swapByte(keyExt, 2, 3);
    bos.write(keyExt);

    return bos.toByteArray();
  }

  /**
   * Return Singleton instance.
   * 
   * @return Singleton OmniCrypt object instance.
   */
  public static OmniCrypt getInstance() {
    if (instance == null) {
      instance = new OmniCrypt();
    }
    return instance;
  }

  /**
   * Swap byte[i] and byte[j] for key extension.
   * 
   * @param keyShort
   * 4 bytes of key without extension.
   * @param i
   * @param j
   * @return
   * 4 bytes of swapped key.
   */
  private byte[] swapByte(byte[] keyShort, int i, int j) {
    byte t = 0;
    // Copies into a new 4-byte array, so the input is never changed; an input longer than 4 bytes
    // throws.
    byte[] keyExt = { 1, 2, 3, 4 };

    for (int k = 0; k < keyShort.length; k++) {
      keyExt[k] = keyShort[k];
    }

    t = keyExt[i];
    keyExt[i] = keyExt[j];
    keyExt[j] = t;

    return keyExt;
  }

  /**
   * Apply 3-DES algorithm to encrypt the plainText by key. The result is a
   * Base64 encoded String.
   * 
   * @param plainText
   * @param key
   * 4 bytes of key.
   * @return
   * The cipherText after 3-DES, or null on failure.
   */
  public String getCipherText(byte[] plainText, byte[] key) {
    String cipherText = null;
    // Any length other than 4 returns null before any hashing or encryption.
    if (key.length != KEY_BYTE_NUM) {
      return null;
    }
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      bos.reset();
      bos.write(plainText);
      bos.write(phase);
      md5.update(bos.toByteArray());
      byte[] tmp = md5.digest();
      bos.reset();
      bos.write(plainText);
      // Digest bytes 4..7 become a check value on the plaintext.
      bos.write(tmp, 4, 4);
      byte[] input = bos.toByteArray();
      key = extendKey(key);
      SecretKeySpec keySpec = new SecretKeySpec(key, CIPHER_TRANSFORM);
      // "DESede" without a mode or padding uses the provider's defaults. Any exception is printed,
      // and the method returns null.
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
      cipher.init(Cipher.ENCRYPT_MODE, keySpec);
      cipherText = Base64.encodeToString(cipher.doFinal(input),
              Base64.NO_WRAP);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return cipherText;
  }

  /**
   * Return the byte array phase.
   * 
   * @return
   * phase byte[] seed for hash function
   */
  public byte[] getPhase() {
    // Returns the static array itself, so a caller that changes it changes every later hash.
    return phase;
  }

  /**
   * Set a new byte array phase.
   * 
   * @param phase
   *            source byte[] for hash function
   */
  public void setPhase(byte[] phase) {
    if (phase != null) {
      OmniCrypt.phase = phase;
    }
  }
}
