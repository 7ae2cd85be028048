package uni.dcloud.io.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept across starts.
 */
public class SharePreferenceUtils {
    private static SharePreferenceUtils instance;
    private final SharedPreferences preferences;

    private SharePreferenceUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("manyi_config", Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SharePreferenceUtils(context);
        }
        return instance;
    }

    public String readConfig(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void writeConfig(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
