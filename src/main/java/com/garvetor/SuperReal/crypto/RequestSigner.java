package com.garvetor.SuperReal.crypto;

import android.util.Base64;

import com.garvetor.SuperReal.http.RequestData;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @类功能描述:请求签名, 每个请求生成新的 key、iv、salt, 回复用同一组解密
 */
public class RequestSigner {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Fills the request's key, iv and salt and returns the signed body:
     * {"data", "key", "iv", "salt" (Base64), "sign": hex HMAC-SHA256(key, salt + data)}.
     */
    public static String sign(RequestData param) throws Exception {
        param.keyBytes = random();
        param.ivBytes = random();
        param.saltBytes = random();
        return new JSONObject()
                .put("data", param.body)
                .put("key", Base64.encodeToString(param.keyBytes, Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(param.ivBytes, Base64.NO_WRAP))
                .put("salt", Base64.encodeToString(param.saltBytes, Base64.NO_WRAP))
                .put("sign", hmacHex(param.keyBytes, param.saltBytes, param.body.getBytes(StandardCharsets.UTF_8)))
                .toString();
    }

    /** Hex HMAC-SHA256 under key of salt followed by data. */
    static String hmacHex(byte[] key, byte[] salt, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(salt);
        byte[] out = mac.doFinal(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : out) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
