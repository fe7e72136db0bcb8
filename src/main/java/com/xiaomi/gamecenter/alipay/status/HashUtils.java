package com.xiaomi.gamecenter.alipay.status;

import java.math.BigInteger;
import java.security.MessageDigest;

class HashUtils {
    /**
     * SHA-1 as 40 lowercase hex characters; "" if the digest is unavailable.
     */
    static String hash(byte[] data) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (Exception e) {
            return "";
        }
    }
}
