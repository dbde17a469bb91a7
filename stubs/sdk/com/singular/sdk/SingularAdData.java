// Stand-in for the Singular SDK's SingularAdData: one ad revenue report.
package com.singular.sdk;

public class SingularAdData {
    public final String platform;
    public final String currency;
    public final double revenue;
    public String adUnitId;
    public String networkName;

    public SingularAdData(String platform, String currency, double revenue) {
        this.platform = platform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdUnitId(String id) {
        adUnitId = id;
        return this;
    }

    public SingularAdData withNetworkName(String name) {
        networkName = name;
        return this;
    }
}
