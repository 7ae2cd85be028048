/*
 * Computes MD5 digests of a string, a byte array or a stream and returns each as 32 lowercase hex
 * characters, using one shared hex formatter.
 */
package com.pingan.bank.libs.fundverify.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    public static String getMD5String(String s) {
        // Encodes the string with the platform default charset.
        return toHex(digest().digest(s.getBytes()));
    }

    public static String getMD5String(byte[] bytes) {
        return toHex(digest().digest(bytes));
    }

    public static String getFileMD5String(InputStream in) throws IOException {
        MessageDigest md = digest();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KB chunks so a large stream is never held in memory whole; the stream is
        // closed after the last read.
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        in.close();
        return toHex(md.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking keeps bytes above 127 from printing as negative, e.g. -1 becomes ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
