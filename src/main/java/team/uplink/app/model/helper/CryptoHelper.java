package team.uplink.app.model.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the suggestions: AES in CFB mode with the company's broker secret, and salted
 * SHA-512 hashes. Keys, IVs, salts and results are Base64 text (standard alphabet, no line breaks).
 */
public class CryptoHelper {

    private static final SecureRandom sRandom = new SecureRandom();

    public static String getIV() {
        return getRandomBase64();
    }

    public static String getSalt() {
        return getRandomBase64();
    }

    private static String getRandomBase64() {
        byte[] bytes = new byte[16];
        sRandom.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns null when the key or IV is no Base64 of a valid length.
     */
    public static String encryptWithAesCfb(String iv, String key, String plaintext) {
        try {
            return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(plaintext.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String decryptWithAesCfb(String iv, String key, String ciphertext) {
        try {
            return new String(getCipher(Cipher.DECRYPT_MODE, iv, key).doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Cipher getCipher(int mode, String iv, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
        return cipher;
    }

    /**
     * The salt is appended to the value before hashing.
     */
    public static String getBase64EncodedSha512(String value, String salt) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-512").digest((value + salt).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
