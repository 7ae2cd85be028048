/*
 * Stand-in for the face SDK's licence cipher (facesdk.core.license.util, not served anywhere).
 * It is a licence component: decrypt always refuses, so no licence can be read, made or passed.
 */
package facesdk.core.license.util;

public class LicenseCipher {
    private static final LicenseCipher INSTANCE = new LicenseCipher();

    public static LicenseCipher getInstance() {
        return INSTANCE;
    }

    public String decrypt(String key, String data) throws Exception {
        throw new SecurityException("licence cipher stand-in: no licence can be decrypted");
    }
}
