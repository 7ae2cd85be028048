package com.belretra.esignsdk.data;

/**
 * What the app's key and secret decrypt to: the licence and the app it was issued for.
 */
public class LocalData {
    /**
     * There are no setters. Until filled, both fields are null, so check getAppDate() before
     * calling its getters.
     */
    private String pituLicense;
    private AppDate appDate;

    public String getPituLicense() {
        return pituLicense;
    }

    public AppDate getAppDate() {
        return appDate;
    }

    public static class AppDate {
        private String feature;
        private String bundleId;
        private String platform;
        private String url;

        public String getFeature() {
            return feature;
        }

        public String getBundleId() {
            return bundleId;
        }

        public String getPlatform() {
            return platform;
        }

        public String getUrl() {
            return url;
        }
    }
}
