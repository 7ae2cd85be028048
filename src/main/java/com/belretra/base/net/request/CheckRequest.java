/*
 * Immutable body of the licence check POST; Gson serialises its six private fields by name, so the
 * field names are the JSON keys.
 */
package com.belretra.base.net.request;

/**
 * The online licence check's request body.
 */
public class CheckRequest {
    private final String license;
    private final String bundleId;
    private final String platform;
    private final String timestamp;
    private final String deviceId;
    private final String sign;

    public CheckRequest(String license, String bundleId, String platform, String timestamp, String deviceId, String sign) {
        this.license = license;
        this.bundleId = bundleId;
        this.platform = platform;
        this.timestamp = timestamp;
        this.deviceId = deviceId;
        this.sign = sign;
    }
}
