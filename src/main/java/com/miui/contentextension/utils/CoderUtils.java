/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and carries the ciphertext as Base64
 * without padding characters. Both directions use the key string's default-charset bytes as the
 * raw AES key, plus the same fixed IV, so decoding reverses encoding only with the same key
 * string. Null or empty text, an empty key, and every caught crypto error give null.
 */
package com.miui.contentextension.utils;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CoderUtils {
    public static String base64AesEncode(String text, String key) {
        if (text != null && text.length() != 0) {
            // key must be non-null, and its byte length must be 16, 24 or 32. Any other length
            // makes init throw InvalidKeyException, which returns null.
            byte[] keyBytes = key.getBytes();
            if (keyBytes == null || keyBytes.length == 0) {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The IV string gives 16 ASCII bytes, the AES block size that CBC needs.
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec("0102030405060708".getBytes()));
                // Padding rounds the ciphertext up to a multiple of 16. For example, 5 text bytes
                // become 16, which encode as 22 Base64 characters instead of 24.
                return new String(encodeBase64(cipher.doFinal(text.getBytes())));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String base64AesDecode(String text, String key) {
        if (text != null && text.length() != 0) {
            byte[] keyBytes = key.getBytes();
            if (keyBytes == null || keyBytes.length == 0) {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec("0102030405060708".getBytes()));
                // Malformed Base64 raises IllegalArgumentException, which is caught below and
                // gives null.
                byte[] decoded = decodeBase64Bytes(text);
                if (decoded == null) {
                    return null;
                }
                // A wrong key or altered data usually fails the padding check with
                // BadPaddingException, which gives null; the plaintext is decoded with the default
                // charset.
                return new String(cipher.doFinal(decoded));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static byte[] encodeBase64(byte[] data) {
        return Base64.encode(data, Base64.NO_PADDING);
    }

    public static byte[] decodeBase64Bytes(String text) {
        return Base64.decode(text, Base64.NO_PADDING);
    }
}
