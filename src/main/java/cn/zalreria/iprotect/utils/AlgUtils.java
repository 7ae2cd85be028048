/*
 * Static RSA helper that builds a public key from a hex modulus and encrypts a timestamp-prefixed
 * JSON string in chunks that fit PKCS#1 v1.5 padding. It writes the result as hex into the
 * caller's buffer and reports failure through int codes instead of exceptions.
 */
package cn.zalreria.iprotect.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts a page's data with a server public key, outside any keyboard.
 */
public class AlgUtils {
    /**
     * Return codes of getCipherText: 0 for success, negative values for bad parameters, an
     * unusable key or a failed encryption.
     */
    public static final int OK = 0;
    public static final int ERROR_PARAM = -1;
    public static final int ERROR_KEY = -2;
    public static final int ERROR_ENCRYPT = -3;

    /**
     * Encrypts "timestamp:jsonStr" with the RSA modulus encPubKey (hex, exponent 65537), block by
     * block, into ciphertext as upper-case hex; returns 0 or an error code.
     */
    public static int getCipherText(String appPubKey, String encPubKey, String algCode, String timestamp,
                                    String jsonStr, StringBuffer ciphertext) {
        // A null timestamp is allowed and becomes empty, and ciphertext is left untouched on every
        // error.
        if (encPubKey == null || jsonStr == null || jsonStr.isEmpty() || ciphertext == null) {
            return ERROR_PARAM;
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(encPubKey, 16), BigInteger.valueOf(65537)));
        } catch (Exception e) {
            return ERROR_KEY;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plain = ((timestamp == null ? "" : timestamp) + ":" + jsonStr).getBytes(StandardCharsets.UTF_8);
            // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit modulus gives 256 -
            // 11 = 245 plaintext bytes per chunk.
            int block = (new BigInteger(encPubKey, 16).bitLength() + 7) / 8 - 11;
            StringBuilder out = new StringBuilder();
            // Each chunk is encrypted on its own into a full modulus-sized block, e.g. 300 bytes
            // under a 2048-bit key become 2 blocks, which is 1024 hex characters.
            for (int i = 0; i < plain.length; i += block) {
                for (byte b : cipher.doFinal(plain, i, Math.min(block, plain.length - i))) {
                    out.append(String.format("%02X", b & 0xff));
                }
            }
            // Replaces any earlier content of the buffer.
            ciphertext.setLength(0);
            ciphertext.append(out);
            return OK;
        } catch (Exception e) {
            return ERROR_ENCRYPT;
        }
    }
}
