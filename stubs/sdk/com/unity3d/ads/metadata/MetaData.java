// Stand-in for Unity Ads' MetaData: there is no Unity Ads network here, so the entries set change nothing.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
    }

    public void commit() {
    }
}
