package com.pingan.bank.libs.fundverify.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignUtil {

    /**
     * Hex MD5 of the package's first signing certificate; "" for a package that is not installed
     * or carries no signature, so that every caller compares the same value.
     */
    public static String getSign(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only the first certificate counts. The hash is taken over its encoded bytes.
            return MD5Util.getMD5String(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
