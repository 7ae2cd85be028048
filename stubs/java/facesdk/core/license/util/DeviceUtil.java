/*
 * Stand-in for the face SDK's device-id helper (facesdk.core.license.util, not served anywhere):
 * the device's ANDROID_ID.
 */
package facesdk.core.license.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
