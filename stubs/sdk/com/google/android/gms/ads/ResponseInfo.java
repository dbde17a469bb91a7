// Stand-in for Google Mobile Ads' ResponseInfo: names the class that served the ad.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String adapterClassName;

    public ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    /** The class that served the ad: in the stand-in, the stand-in ad class itself. */
    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
