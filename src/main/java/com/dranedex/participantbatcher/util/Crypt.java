package com.dranedex.participantbatcher.util;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the passwords kept in the instance properties file.
 * The encrypted text is Base64 so that it fits a properties file.
 */
public class Crypt {
    /** the symmetric cipher used */
    private static final String ALGORITHM = "AES";
    /** the fixed key, 16 bytes for AES-128 */
    private static final byte[] KEY = "Dranedex$Batcher".getBytes();

    /**
     * @return the key made from the fixed key held in this class
     */
    public static Key getKey() {
        // AES accepts only 16, 24 or 32 key bytes, so any change to KEY must keep one of those
        // lengths.
        return new SecretKeySpec(KEY, ALGORITHM);
    }

    /**
     * @param key - the key to encrypt with
     * @param text - the clear text
     * @return the encrypted text, Base64
     * @throws Exception
     */
    public static String encrypt(Key key, String text) throws Exception {
        // "AES" with no mode or padding takes the provider's default transformation, and decrypt
        // uses the same string so the two match.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // UTF-8 lets decrypt rebuild the same text, and Base64 keeps the result printable for the
        // properties file.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /**
     * @param text - the encrypted text, Base64, as made by encrypt with getKey()
     * @return the clear text
     * @throws Exception
     */
    public static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // Always uses getKey(), so text that encrypt made with any other key will not decrypt
        // here.
        cipher.init(Cipher.DECRYPT_MODE, getKey());
        // Input that is not Base64 or was made with another key fails with an exception.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
    }
}
