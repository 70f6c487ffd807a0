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
    public static String base64AesEncode(String str, String str2) {
        if (str != null && str.length() != 0) {
            byte[] bytes = str2.getBytes();
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(1, secretKeySpec, new IvParameterSpec("0102030405060708".getBytes()));
                return new String(encodeBase64(instance.doFinal(str.getBytes())));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException unused) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String base64AesDecode(String str, String str2) {
        if (str != null && str.length() != 0) {
            byte[] bytes = str2.getBytes();
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(2, secretKeySpec, new IvParameterSpec("0102030405060708".getBytes()));
                byte[] decodeBase64Bytes = decodeBase64Bytes(str);
                if (decodeBase64Bytes == null) {
                    return null;
                }
                return new String(instance.doFinal(decodeBase64Bytes));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException unused) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static byte[] encodeBase64(byte[] bArr) {
        return Base64.encode(bArr, 1);
    }

    public static byte[] decodeBase64Bytes(String str) {
        return Base64.decode(str, 1);
    }
}
