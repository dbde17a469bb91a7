/*
 * Builds a fixed snapshot of device, OS, app and locale details and watches for connectivity
 * changes. The constructor first reads the time zone, the network-state permission and the package
 * info into fields. It then calls collectInfo, which reads those fields into an unmodifiable map,
 * and last registers a network observer whose callbacks run onNetworkChange. hasPermission finds
 * support or androidx ContextCompat by reflection, so it works with either library or with
 * neither. Each reflective, package, display and telephony lookup catches its own exceptions and
 * falls back to a default instead of aborting construction.
 */
package com.seldalia.nativesdk;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.seldalia.nativesdk.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class SystemInformation {
    public static final Object LOCK = new Object();
    public static SystemInformation instance;
    public final Context context;
    /**
     * Set once in the constructor, before the observer is registered; onNetworkChange returns at
     * once when it is false.
     */
    public final boolean hasNetworkPermission;

    public final TimeZone timeZone;
    /**
     * Copied into info as "app_version" next to "install_time"; both keep their defaults, null and
     * 0, if the package lookup throws.
     */
    public String appVersion;
    public long installTime;



    /**
     * Read-only map with keys such as "os", "screen_width" and "carrier". Values are Strings,
     * numbers, Booleans or a Locale, and some may be null, for example "app_version" when the
     * version lookup failed.
     */
    public final Map<String, Object> info;

    public SystemInformation(Context context) {
        // Only the application context is kept in the field, so the registered observer and the
        // later lookups in onNetworkChange do not hold on to an Activity that was passed in.
        this.context = context.getApplicationContext();

        timeZone = TimeZone.getDefault();
        hasNetworkPermission = hasPermission(this.context, "android.permission.ACCESS_NETWORK_STATE");

        // A failure here is only logged, leaving appVersion null and installTime 0.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            installTime = packageInfo.firstInstallTime;

            Util.log("PP_SDK.SystemInformation First Install Time: " + packageInfo.firstInstallTime);
            Util.log("PP_SDK.SystemInformation Last Update Time: " + packageInfo.lastUpdateTime);

        } catch (Exception exception) {
            Util.log("PP_SDK.SystemInformation Exception occurred in getting app version");
        }

        // Gets the caller's context rather than the application context. It must run after
        // timeZone, appVersion and installTime are set, because collectInfo reads those fields.
        info = collectInfo(context);

        // A failing registration is logged and ignored, so construction still completes with info
        // filled in.
        try {
            registerNetworkObserver();
        } catch (Exception e) {
            Util.log("PP_SDK.SystemInformation Exception occurred in network observer");
        }
    }

    /**
     * Gathers each entry into a local HashMap and returns a read-only view of it, so callers
     * cannot change the snapshot. It reads appVersion, installTime and timeZone from this object
     * rather than computing them again.
     */
    public final Map<String, Object> collectInfo(Context context) {
        Map<String, Object> info = new HashMap<>();
        String osName = "Android";
        String osVersion = null;
        info.put("lib", osName);
        info.put("lib_version", "3.9.5");
        // Milliseconds since the epoch from PackageInfo.firstInstallTime, or 0 when the lookup
        // failed.
        info.put("install_time", installTime);

        if(timeZone != null) {
            info.put("timezone", timeZone.getID());
        }

        // HarmonyOS is detected by calling getOsBrand on a vendor BuildEx class by reflection. On
        // devices without that class the lookup throws, the error is logged, and the flag stays
        // false.
        boolean hasHarmonyOS = false;
        try {
            Class<?> clazz = Class.forName("com.huawei.system.BuildEx");
            Method method = clazz.getMethod("getOsBrand");
            final Object os = method.invoke(clazz);
            if (os != null) {
                hasHarmonyOS = "harmony".equalsIgnoreCase(os.toString());
            }
        } catch (Throwable e) {
            Util.log("Has HarmonyOS " + e.getMessage());
        }

        if (hasHarmonyOS) {
            try {
                // The version is first read from the hidden SystemProperties.get by reflection. If
                // that throws or returns empty, the getprop command below is run as a second
                // source.
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method get = clazz.getDeclaredMethod("get", String.class);
                osVersion = (String) get.invoke(clazz, "hw_sc.build.platform.version");
            } catch (Throwable e) {
                Util.log("SystemProperties " + e.getMessage());
            }

            if (TextUtils.isEmpty(osVersion)) {
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    // Runs getprop in a child process and joins all output lines without
                    // separators; both readers are closed in finally even if reading throws.
                    Process process = Runtime.getRuntime().exec("getprop hw_sc.build.platform.version");
                    isr = new InputStreamReader(process.getInputStream());
                    br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    //获取到数据
                    osVersion = sb.toString();
                } catch (Throwable e) {
                    Util.log("TDExec " + e.getMessage());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Throwable e) {
                            Util.log("TDExec " + e.getMessage());
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (IOException e) {
                            Util.log("TDExec " + e.getMessage());
                        }
                    }
                }
            }
        }

        // osName becomes "HarmonyOS" only when a version string was actually found. A HarmonyOS
        // brand with no readable version is reported as Android with the Android release string.
        if (!TextUtils.isEmpty(osVersion)) {
            osName = "HarmonyOS";
        }
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }

        info.put("os", osName);
        info.put("os_version", osVersion);


        // Stays "" if the process name lookup throws.
        String packageName = "";
        try {
            packageName = ProcessNameUtil.getProcessName(context);
        } catch (Exception e) {
            Util.exception(e);
        }

        info.put("bundle_id", packageName);
        info.put("manufacturer", android.os.Build.MANUFACTURER);
        info.put("device_brand", android.os.Build.BRAND);
        info.put("device_model", android.os.Build.MODEL);

        String deviceType;
        // The size bits of screenLayout are masked out and compared with LARGE, so LARGE and
        // XLARGE count as "Tablet" and SMALL or NORMAL as "Phone".
        boolean isTablet =
                (context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)
                        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            deviceType = "Tablet";
        } else {
            deviceType = "Phone";
        }
        info.put("device_type", deviceType);

        // Holds width, then height; it stays {0, 0} if the display lookup fails and no Resources
        // are available.
        int[] sizes = new int[2];
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            int width = -1;
            int height = -1;
            // API 17 and later use getRealSize for the full display size, 13 to 16 use getSize,
            // and older versions use the deprecated getWidth and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // These methods have been deprecated in SDK level 13.
                Point size = new Point();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size);
                    width = size.x;
                    height = size.y;
                } else {
                    display.getSize(size);
                    width = size.x;
                    height = size.y;
                }
            } else {
                width = display.getWidth();
                height = display.getHeight();
            }
            // Sizes are turned back to the display's natural orientation. At ROTATION_90 or
            // ROTATION_270, a reported 2400 by 1080 is stored as width 1080 and height 2400; at
            // ROTATION_0 or 180 it is kept as is.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                sizes[0] = width;
                sizes[1] = height;
            } else {
                sizes[0] = height;
                sizes[1] = width;
            }
        } catch (Exception e) {
            // Fallback when the WindowManager path throws: DisplayMetrics give the current pixel
            // width and height, with no swap for rotation.
            if (context.getResources() != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                sizes[0] = dm.widthPixels;
                sizes[1] = dm.heightPixels;
            }
        }

        info.put("screen_width", sizes[0]);
        info.put("screen_height", sizes[1]);

        // The carrier is resolved in order. The SIM operator code is looked up in CarrierNameMap
        // first. If it is empty or unknown, the SIM's own operator name is used. If that is empty
        // too, or telephony throws, "carrier" stays "".
        HashMap<String, String> carrierMap = new CarrierNameMap();
        String carrierName = "";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

            String networkOperator = telephonyManager.getSimOperator();

            if (!TextUtils.isEmpty(networkOperator) && carrierMap.containsKey(networkOperator)) {
                carrierName = carrierMap.get(networkOperator);
            } else {
                String operatorName = telephonyManager.getSimOperatorName();
                if (!TextUtils.isEmpty(operatorName)) {
                    carrierName = operatorName;
                }
            }
        } catch (Exception e) {
            Util.exception(e);
        }

        info.put("carrier", carrierName);
        // From API 24 the first entry of the default LocaleList is used, otherwise
        // Locale.getDefault(). The Locale object itself goes into "system_locale", and its
        // language and country codes go into the next two keys.
        info.put("system_locale", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault());
        info.put("system_language", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault()).getLanguage());
        info.put("system_country", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault()).getCountry());

        info.put("app_version", appVersion);
        // An emulator is assumed when the ro.kernel.qemu property is "1", or else when the CPU ABI
        // property contains "x86". If both reflective reads fail, the value stays false.
        boolean isEmulator = false;
        String property = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            property = (String) method.invoke(clazz, "ro.kernel.qemu");
        } catch (Exception ignored) {
        }
        if ("1".equals(property)) {
            isEmulator = true;
        } else {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getMethod("get", String.class);
                property = (String) method.invoke(clazz, "ro.product.cpu.abi");
            } catch (Exception ignored) {
            }
            // property now holds the ABI string: "x86_64" gives true and "arm64-v8a" gives false.
            boolean isX86 = property != null && !TextUtils.isEmpty(property) && property.contains("x86");
            if (isX86) {
                isEmulator = true;
            }
        }
        info.put("simulator", isEmulator);

        // The caller gets a read-only view; the HashMap behind it is not reachable from outside
        // this method.
        return Collections.unmodifiableMap(info);
    }

    /**
     * On API 24 and later, a default-network callback runs onNetworkChange whenever a network
     * becomes available, and a lost network only reaches the superclass. Earlier versions register
     * a ConnectivityReceiver for the CONNECTIVITY_CHANGE broadcast instead. Both register on the
     * stored application context.
     */
    public final void registerNetworkObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChange();
                    super.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                }
            });
        } else {
            ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(new ConnectivityReceiver.ConnectivityListener() {
                @Override
                public void onNetworkChanged() {
                    onNetworkChange();
                }
            });
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

            context.registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Returns whether the permission is granted, using ContextCompat.checkSelfPermission found by
     * reflection in the support or the androidx package. When neither class exists, or the method
     * cannot be found, it returns true without checking.
     */
    public static boolean hasPermission(Context context, String permission) {
        Class<?> classContextCompat = null;
        try {
            classContextCompat = Class.forName("android.support.v4.content.ContextCompat");
        } catch (Exception ignored) {
        }

        if (classContextCompat == null) {
            try {
                classContextCompat = Class.forName("androidx.core.content.ContextCompat");
            } catch (Exception ignored) {
            }
        }

        if (classContextCompat == null) {
            return true;
        }

        try {
            Method method = classContextCompat.getMethod("checkSelfPermission", new Class[]{
                    Context.class,
                    String.class});
            // Defaults to granted, so an exception from the reflective call is logged and the
            // permission is treated as held.
            int permissionResult = PackageManager.PERMISSION_GRANTED;
            try {
                permissionResult = (int) method.invoke(null, context, permission);
            } catch (Exception e) {
                Util.exception(e);
            }
            // A denial logs the manifest line that would declare the permission, then returns
            // false.
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                Util.log("PP_SDK.SystemInformation "
                        + "You can fix this by adding the following to your AndroidManifest.xml file:\n"
                        + "<uses-permission android:name=\"" + permission + "\" />");
                return false;
            }
            return true;
        } catch (Exception ex) {
            // ContextCompat was found, but checkSelfPermission was not. We shouldn't end up here.
            Util.log("PP_SDK.SystemInformation " + ex.toString());
            return true;
        }
    }

    /**
     * Returns early when the network-state permission is missing or Wi-Fi is connected or
     * connecting, so the telephony reads below run only for other connections. Every exception is
     * caught, so a connectivity callback never throws out of here.
     */
    public final void onNetworkChange() {
        try {
            if (!hasNetworkPermission) {
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
                    return;
                }
            }
            int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    // On API 30 and later, getDataNetworkType is used only when READ_PHONE_STATE
                    // is held; otherwise getNetworkType is tried. Any exception leaves the type
                    // UNKNOWN.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                        networkType = telephonyManager.getDataNetworkType();
                    } else {
                        networkType = telephonyManager.getNetworkType();
                    }
                } catch (Exception ignored) {
                }
            }
            // When telephony gave no type, the subtype of the active network is read from
            // ConnectivityManager as a last source.
            if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN && connectivityManager != null) {
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                if (activeInfo != null) {
                    activeInfo.getSubtype();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
