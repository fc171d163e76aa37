package com.brivavia.android.tool;

import com.brivavia.android.entity.UDResponse;

public class FingerprintValidate {

    /**
     * The service signs the expiration with the partner's secret; the last reply must carry that
     * signature.
     */
    public static boolean validateSignature() {
        UDResponse response = FingerprintTool.lastResponse;
        return response != null && response.getSignature() != null
                && validateExpTime(String.valueOf(response.getExpiration()), response.getSignature());
    }

    /**
     * A stored expiration is trusted when it is a positive number signed with the partner's secret.
     */
    public static boolean validateExpTime(String expiration, String signature) {
        try {
            return Long.parseLong(expiration) > 0
                    && FingerprintTool.hmac(BSConstant.SECRET_KEY, expiration).equals(signature);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
