/* Stand-in for the Google Mobile Ads SDK (no ad network here): reaches no network and shows no ad. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
