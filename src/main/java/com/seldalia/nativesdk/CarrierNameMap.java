/*
 * Maps SIM operator codes, as returned by TelephonyManager.getSimOperator, to carrier display
 * names. SystemInformation.collectInfo looks codes up here before falling back to the SIM's own
 * operator name.
 */
package com.seldalia.nativesdk;

import java.util.HashMap;

public final class CarrierNameMap extends HashMap<String, String> {
    
    public CarrierNameMap() {
        put("46000", "中国移动");
        put("46002", "中国移动");
        put("46007", "中国移动");
        put("46008", "中国移动");
        put("46001", "中国联通");
        put("46006", "中国联通");
        put("46009", "中国联通");
        put("46003", "中国电信");
        put("46005", "中国电信");
        put("46011", "中国电信");
        put("46004", "中国卫通");
        put("46020", "中国铁通");
    }
}
