// Stand-in for Google Mobile Ads' ad request, which carries nothing here.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    /** An ad loads for any ad unit id that is not blank. */
    public static boolean servable(String adUnitId) {
        return adUnitId != null && !adUnitId.trim().isEmpty();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
