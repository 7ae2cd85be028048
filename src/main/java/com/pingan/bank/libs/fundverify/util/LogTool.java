/*
 * Writes each entry of a string map as a verbose Volley log line; a null map writes nothing.
 */
package com.pingan.bank.libs.fundverify.util;

import com.android.volley.VolleyLog;

import java.util.Map;

public class LogTool {

    public static void printMap(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Entries come in the map's own iteration order.
            VolleyLog.v("FundVerify param %s=%s", e.getKey(), e.getValue());
        }
    }
}
