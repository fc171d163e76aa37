package com.garvetor.SuperReal.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @类功能描述:校验并解密回复的 payload
 */
public class SignedAesCipher {

    /**
     * payload is "Base64 AES/CBC/PKCS5 ciphertext" + "." + hex HMAC-SHA256(key, salt + ciphertext).
     * Returns the plain reply, or null when the form is wrong, the MAC fails or decryption fails.
     */
    public static String verifyAndDecrypt(String payload, byte[] key, byte[] iv, byte[] salt) {
        try {
            int dot = payload.lastIndexOf('.');
            if (dot < 0) {
                return null;
            }
            byte[] cipherText = Base64.decode(payload.substring(0, dot), Base64.DEFAULT);
            String mac = RequestSigner.hmacHex(key, salt, cipherText);
            if (!MessageDigest.isEqual(mac.getBytes(StandardCharsets.US_ASCII),
                    payload.substring(dot + 1).getBytes(StandardCharsets.US_ASCII))) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
