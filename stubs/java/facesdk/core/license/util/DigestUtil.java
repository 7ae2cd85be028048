/*
 * Stand-in for the face SDK's digest helper (facesdk.core.license.util, not served anywhere):
 * hex SHA-256.
 */
package facesdk.core.license.util;

import java.security.MessageDigest;

public class DigestUtil {

    public static String digest(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
