package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * The core's verdict on the licence handed to it.
 */
public class LicenseResult {
    public License license;

    /**
     * Any licence answer yields a licence; null only for a null object.
     */
    public static LicenseResult fromJson(JSONObject jobject) {
        if (jobject != null) {
            LicenseResult result = new LicenseResult();
            result.license = new License();
            result.license.status = jobject.optBoolean("status");
            result.license.message = jobject.optString("message");
            result.license.showLogo = jobject.optBoolean("showLogo");
            return result;
        }
        return null;
    }

    public static class License {
        /**
         * Whether the licence is valid
         */
        public boolean status;
        /**
         * Why the licence is not valid
         */
        public String message;
        /**
         * Whether the scanner screen must show the logo
         */
        public boolean showLogo;
    }
}
