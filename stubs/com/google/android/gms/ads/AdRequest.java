// Stand-in for the ad SDK's request: carries nothing, since the stand-in AdView loads no ad.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * The SDK's Builder also takes targeting settings; this one only builds.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
