/*
 * Static helpers shared across the SDK: logging with caller tags, Base64 and digest encoding,
 * string and random utilities, locale and device checks, and toasts. Logging runs through
 * codeLine, which walks the current stack to find the caller. Both log and error prefix that
 * location with the package prefix stripped; log is gated by the mutable ENABLE_LOG flag, while
 * error always writes. toast hands work to showToast on the UI thread, and on API 25 showToast
 * wraps the toast view's context so a failed toast is reported through error. Several helpers
 * print failures via exception and return an empty or default value instead of throwing.
 */
package com.seldalia.nativesdk.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.collection.SimpleArrayMap;

import com.seldalia.nativesdk.ToastCallback;
import com.seldalia.nativesdk.ToastContextWrapper;
import com.seldalia.nativesdk.ToastHolder;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Util {
    /**
     * Created when the class loads and bound to the main looper, so any work posted to it runs on
     * the UI thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Stripped from caller tags by log and error, so a frame
     * com.seldalia.nativesdk.utils.Util.x:10 appears as utils.Util.x:10.
     */
    public static final String PACKAGE_PREF = "com.seldalia.nativesdk.";
    /**
     * A global, mutable switch checked on every log call; error ignores it.
     */
    public static boolean ENABLE_LOG = false;
    public static boolean DISABLE_UPGRADE_CHECK = false;

    public static String base64Decode(String input) {
        // Uses the URL-safe alphabet without padding or line breaks, matching base64Encode, so the
        // two round-trip. Text that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(input.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

     public static String base64Encode(String input) {
        // Example: "ab?" encodes to "YWI_". URL_SAFE emits - and _ where standard Base64 uses +
        // and /.
        return new String(Base64.encode(input.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /**
     * Finds the frame of codeLine itself. pos then holds the index of the frame that called it,
     * and depth moves further up the stack. If codeLine is at index 2, pos becomes 3 (for example
     * Util.log), and depth = 1 gives 4, the caller of log. Through log(String...) or log(int), that
     * caller is the overload inside Util. An index outside the stack returns "".
     */
    public static String codeLine(int depth) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // If no frame matches, pos ends at stackTrace.length, so any non-negative depth fails the
        // bounds check and "" is returned. The pos > 0 test also rejects depths negative enough to
        // go below the first frame.
        int pos = 0;
        for (StackTraceElement stackTraceElement : stackTrace) {
            pos += 1;
            if (stackTraceElement.getClassName().equalsIgnoreCase(Util.class.getName())
                    && stackTraceElement.getMethodName().equalsIgnoreCase("codeLine")) {
                break;
            }
        }
        pos += depth;
        if (pos > 0 && stackTrace.length > pos) {
            return stackTrace[pos].getClassName() + "." + stackTrace[pos].getMethodName() + ":" + stackTrace[pos].getLineNumber();
        }
        return "";
    }

    public static String hashHex(byte[] data, String algorithm) {
        StringBuilder hexStr = new StringBuilder();
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(data);
            for (byte b : bytes) {
                // 0xFF & b widens the signed byte without sign extension, so -1 becomes "ff"
                // rather than "ffffffff". A single digit gets a leading zero, giving two
                // characters per byte; an MD5 digest therefore gives 32 characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) hexStr.append("0");
                hexStr.append(hex);
            }
        } catch (Exception e) {
            // An unknown algorithm throws before the loop runs, so it is printed and the result is
            // "".
            exception(e);
        }
        return hexStr.toString();
    }

    public static String getType(Object _input) {
        // Throws NullPointerException on null. The result carries the "class " prefix from
        // Class.toString, e.g. "class java.lang.String".
        return _input.getClass().toString();
    }

    public static String getUTCFormat(String pattern, Date date) {
        // A null date means the current time.
        if (date == null) {
            date = new Date();
        }
        // SimpleDateFormat is not thread-safe, so a fresh instance is built on each call. The
        // default locale affects only localized parts such as month names, while the time zone is
        // forced to UTC.
        DateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    public static boolean isDebug(Context context) {
        try {
            return (context.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Arrays are measured through reflection, which also works for primitive arrays such as new
     * int[0]. Objects of any type not listed, such as an Integer, are never empty.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        } else if (o instanceof String) {
            return ((String) o).isEmpty();
        } else if (o instanceof CharSequence) {
            return o.toString().isEmpty();
        } else if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        } else if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        } else if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        } else if (o instanceof SimpleArrayMap) {
            return ((SimpleArrayMap<?, ?>) o).isEmpty();
        } else if (o instanceof SparseArray) {
            return ((SparseArray<?>) o).size() == 0;
        } else if (o instanceof SparseBooleanArray) {
            return ((SparseBooleanArray) o).size() == 0;
        } else if (o instanceof SparseIntArray) {
            return ((SparseIntArray) o).size() == 0;
        } else if (o instanceof SparseLongArray) {
            return ((SparseLongArray) o).size() == 0;
        } else if (o instanceof LongSparseArray) {
            return ((LongSparseArray<?>) o).size() == 0;
        }
        return false;
    }

    public static boolean isEnable(Context context, @StringRes int resId) {
        // getString throws Resources.NotFoundException for an unknown id. The check ignores case,
        // so "YES" and "On" count as enabled, while "true" or "1" do not.
        String value = context.getString(resId);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        value = value.toLowerCase();
        return value.equals("yes") || value.equals("on");
    }

    public static String isInMainThread() {
        return isMainThread()? "yes" : "no";
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean isPad(Activity activity) {
        // Compares the size classes numerically, so large and xlarge both count; small and normal
        // do not.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Activity activity) {
        // A null, finishing or destroyed activity reports not-landscape instead of failing.
        if (!isLive(activity)) {
            return false;
        }
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Joins the parts with no separator, e.g. ("a", "b") logs "ab". A single String argument
     * resolves to log(String) instead, so this overload is reached only with zero parts, several
     * parts or an array.
     */
    public static void log(String ...strings) {
        if (strings != null) {
            log(String.join("", strings));
        }
    }

    public static long longTimestamp() {
        return System.currentTimeMillis();
    }

    public static String md5(String input) {
        // getBytes uses the platform default charset. A null input gives "" through md5(byte[]).
        return md5(input != null ? input.getBytes() : null);
    }

    public static int randomInt(int range) {
        // Returns 0 to range - 1. A range of 0 or below is clamped to 1, so the result is then
        // always 0.
        return new Random().nextInt(Math.max(range, 1));
    }

    public static String randomName(String prefix) {
        // The 32 characters come from randString, so a prefix of "img_" gives a 36-character name.
        return (TextUtils.isEmpty(prefix)? "" : prefix) + randString(32);
    }

    public static int safeInt(String input, int def) {
        if (input != null) {
            try {
                // Non-numeric or out-of-range text is printed and falls back to def; null skips
                // parsing and also returns def.
                return Integer.parseInt(input);
            } catch (Exception e) {
                exception(e);
            }
        }
        return def;
    }

    public static String safeString(String input) {
        // Null and "" are returned unchanged. Example: a"b becomes a%22b. None of the earlier
        // replacements adds a backslash, so only original backslashes become %5C.
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        input = input.replaceAll("\n", " ");
        input = input.replaceAll("\"", "%22");
        input = input.replaceAll("'", "%27");
        input = input.replaceAll("\\\\", "%5C");
        return input;
    }

    public static String sortKeyValue(Map<String, String> params) {
        // Keys are sorted in natural String order, and every pair ends with "&". So {b=2, a=1}
        // gives "a=1&b=2&", an empty map gives "", and a null value appears as "null".
        Object[] keys = params.keySet().toArray();
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (Object k : keys) {
            sb.append(k.toString())
                    .append("=")
                    .append(params.get(k.toString()))
                    .append("&");
        }
        return sb.toString();
    }

    public static String splitInsert(String input, int _len, String _insert) {
        if (input.length() < _len) {
            return input;
        }
        // Example with "abcdefg", _len 3 and "-": each full 3-character group gets a "-" prefix,
        // giving "-abc-defg", and the leading "-" is then cut to leave "abc-defg". A trailing
        // group shorter than _len gets no separator. _insert is used in a replacement string, so
        // any $ or \ in it takes its regex replacement meaning.
        String result = input.replaceAll(String.format(Locale.US, "(.{%d})", _len), _insert + "$1");
        if (result.length() > _insert.length()) {
            result = result.substring(_insert.length());
        }
        return result;
    }

    public static long timestamp() {
        // Whole seconds since the epoch, truncated.
        return longTimestamp() / 1000L;
    }

    public static void toast(Context context, String msg) {
        // Non-activity contexts, such as the application context, show nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        // runOnUiThread runs the action at once when already on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(()-> showToast(context, msg));
    }


    public static void showToast(Context context, String msg) {
        // On API 25 the toast view gets a wrapping context that reports a failed toast
        int version = Build.VERSION.SDK_INT;
        if (version == Build.VERSION_CODES.N_MR1) {
            int state = ToastHolder.state;
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            View view = toast.getView();
            ToastContextWrapper contextWrapper = new ToastContextWrapper(context, toast);
            if (version == Build.VERSION_CODES.N_MR1) {
                try {
                    // Reflection swaps the view's private mContext for the wrapper. If that
                    // throws, the error is printed and the toast still shows, but the check below
                    // then sees the original context, so no callback is attached.
                    Field contextField = View.class.getDeclaredField("mContext");
                    contextField.setAccessible(true);
                    contextField.set(view, contextWrapper);
                } catch (Throwable e) {
                    exception(e);
                }
            }
            ToastHolder toastHolder = new ToastHolder(context, toast);
            // A failed toast is only reported through error, together with the message text.
            ToastCallback toastCallback = failedToast -> Util.error("failed toast: "+msg);
            Context viewContext = toastHolder.toast.getView().getContext();
            if (viewContext instanceof ToastContextWrapper) {
                ((ToastContextWrapper) viewContext).toastCallback = toastCallback;
            }
            toastHolder.toast.show();
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only prints the stack trace to standard error; nothing is rethrown.
     */
    public static void exception(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void exception(Exception e) {
        e.printStackTrace();
    }

    public static void finishAndQuit(Activity activity) {
        activity.finish();
        // The exit is posted 800 ms later on the main thread, which leaves time for finish to take
        // effect before System.exit(0) ends the process.
        new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 800);
    }

    public static Drawable getAppIcon(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            // Returns null when the package cannot be found.
            return appInfo.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            exception(e);
        }
        return null;
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal in nonLocalizedLabel; otherwise the label
        // is resolved through resources for the current locale.
        return labelRes == 0? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
    }

    public static String getCountry(Context context) {
        return getLocale(context).getCountry();
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String getLanguageTag(Context context) {
        return getLocale(context).toLanguageTag();
    }

    public static Locale getLocale(Context context) {
        // On Android N and later the configuration holds a locale list, and only its first,
        // highest-priority entry is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                context.getResources().getConfiguration().getLocales().get(0) :
                context.getResources().getConfiguration().locale;
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    public static int getPendingIntentFlag() {
        // Android 12 (S) requires an explicit mutability flag, so FLAG_MUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static void error(String input) {
        // Depth 1 names the method that called error.
        String tag = Util.codeLine(1);
        if (!TextUtils.isEmpty(tag)) {
            tag = "[" + tag.replace(PACKAGE_PREF, "") + "] ";
        }
        // Written regardless of ENABLE_LOG.
        Log.e("POTATO_PLAY_ERROR", tag + (input != null ? input : "(null)"));
    }

    public static void log(String msg) {
        if (!ENABLE_LOG) {
            return;
        }
        String tag = Util.codeLine(1);
        if (!TextUtils.isEmpty(tag)) {
            tag = "[" + tag.replace(PACKAGE_PREF, "") + "] ";
        }
        msg = tag + (msg != null ? msg : "(null)");

        // Logcat truncates long entries, so the text is split into chunks of 4000 characters. A
        // 9000-character message goes out as 4000, 4000 and 1000.
        if (msg.length() > 4000) {
            for (int i = 0; i < msg.length(); i += 4000) {
                Log.e("POTATO_PLAY_LOG", msg.substring(i, Math.min(i + 4000, msg.length())));
            }
        } else {
            Log.e("POTATO_PLAY_LOG", msg);
        }
    }

    public static String randString(int _len) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _len; i++) {
            String CHAR_LIST = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            // Each character is drawn uniformly from the 62 letters and digits.
            sb.append(CHAR_LIST.charAt(random.nextInt(CHAR_LIST.length())));
        }
        return sb.toString();
    }

    public static int randomInt(int from, int to) {
        // Both ends are inclusive, in either order. From 2 to 5, nextInt(4) gives 0 to 3, plus 2;
        // randomInt(5, 2) gives the same range.
        return Math.min(from, to) + new Random().nextInt(Math.abs(to - from) + 1);
    }

     public static String sha1(byte[] data) {
        // Null data yields "", the same as a failed digest.
        return data == null? "" : hashHex(data, "SHA1");
    }

    public static String md5(byte[] data) {
        return data == null? "" : hashHex(data, "MD5");
    }

    public static String repeat(String input, int len) {
        // Zero or negative counts give "", and a null input is repeated as "null".
        if (len <= 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i =0; i < len; i++) {
            result.append(input);
        }
        return result.toString();
    }

    public static void toast(Context context, int value) {
        // Goes through toast(Context, String), so it also needs an Activity.
        toast(context, String.valueOf(value));
    }

    public static void log(int value) {
        // Subject to ENABLE_LOG like every other log call.
        log(String.valueOf(value));
    }
}
