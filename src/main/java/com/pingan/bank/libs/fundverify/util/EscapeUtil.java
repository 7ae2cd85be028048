package com.pingan.bank.libs.fundverify.util;

import android.text.Html;

public class EscapeUtil {

    /**
     * Turns HTML character references (&amp;quot;, &amp;#34; ...) back into characters.
     */
    public static String unescape(String src) {
        if (src == null) {
            return null;
        }
        // This fromHtml overload needs API 24. Any tags in src are dropped.
        return Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
