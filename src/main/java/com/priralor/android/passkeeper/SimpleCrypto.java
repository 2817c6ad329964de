package com.priralor.android.passkeeper;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the entries' fields, written as hex text. The key is the first 16 bytes of the
 * SHA-256 digest of the master password's UTF-8 bytes.
 */
public class SimpleCrypto {

    public static String encrypt(String masterPassword, String text) throws Exception {
        return toHex(cipher(Cipher.ENCRYPT_MODE, digestKey(masterPassword)).doFinal(text.getBytes("UTF-8")));
    }

    public static String decrypt(String masterPassword, String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, digestKey(masterPassword)).doFinal(fromHex(text)), "UTF-8");
    }

    /**
     * Opens text written by the older cipher: the same AES and hex, but its key is the master
     * password's UTF-8 bytes themselves, cut or padded with zero bytes to 16 bytes.
     */
    public static String myDecrypt(String masterPassword, String text) throws Exception {
        byte[] key = Arrays.copyOf(masterPassword.getBytes("UTF-8"), 16);
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(fromHex(text)), "UTF-8");
    }

    private static byte[] digestKey(String masterPassword) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(masterPassword.getBytes("UTF-8"));
        return Arrays.copyOf(digest, 16);
    }

    private static Cipher cipher(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
