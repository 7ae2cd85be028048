/*
 * Stand-in for the face SDK's licence signing (facesdk.core.license.util, not served anywhere).
 * It is a licence component: sign always refuses.
 */
package facesdk.core.license.util;

public class SignUtil {

    public static String sign(String content) {
        throw new SecurityException("licence signing stand-in: nothing can be signed");
    }
}
