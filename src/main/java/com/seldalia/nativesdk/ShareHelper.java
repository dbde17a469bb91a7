/*
 * Turns images, text and links into Android share intents. Base64 strings and Bitmaps are written
 * to a file under the app's "share" directory. Remote, absolute-path or asset media is downloaded
 * or copied there first. A QR image can be rendered for a deeplink. Every image path ends by
 * exposing the file through FileProvider with the authority package name plus ".fp" and granting
 * URI permissions before a chooser starts. Network and rendering work runs off the main thread,
 * and each result is posted back through Util.getMainHandler() before an Activity is started.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Share flows: base64/Bitmap to file, QR joint image,
 * Singular link, resource/network to URI share entry.
 */
public final class ShareHelper {

    /**
     * Maps the platform keys that callers pass to the package name used with Intent.setPackage. A
     * platform not in this map leaves the intent unrestricted, so the chooser lists every matching
     * app.
     */
    public static final HashMap<String, String> SHARE_PACKAGES = new HashMap<>() {{
        put("facebook", "com.facebook.katana");
        put("whatsapp", "com.whatsapp");
        put("messenger", "com.facebook.orca");
        put("instagram", "com.instagram.android");
    }};

    /**
     * The input may be a data URI such as "data:image/png;base64,AAAA", in which case only the
     * part after the first comma is decoded. If decoding fails, bitmap stays null and shareBitmap
     * falls back to a text-only share. The share is posted to the main handler because
     * shareEncodedImage calls this from a new thread.
     */
    public static void shareBase64Image(String imgStr, Context context, String message, String imgType) {
        Bitmap bitmap = null;
        try {
            String base64 = imgStr.contains("base64,")
                    ? imgStr.split(",")[1]
                    : imgStr;
            byte[] imgBytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        } catch (Exception e) {
            Util.exception(e);
        }

        final Bitmap finalBitmap = bitmap;
        Util.getMainHandler().post(() -> shareBitmap(context, finalBitmap, message, imgType));
    }

    /**
     * When contentUrl is set, resolveShareUri may answer from a network callback, so the intent is
     * posted to the main handler. Without a contentUrl, the intent is sent at once on the caller's
     * thread.
     */
    public static void shareText(Context context, String content, String contentUrl, String deeplink, String platform) {
        if (!TextUtils.isEmpty(contentUrl)) {
            resolveShareUri(context, contentUrl, shareUri -> {
                Util.getMainHandler().post(() -> sendShareIntent(context, content, shareUri, deeplink, platform));
            });
        } else {
            sendShareIntent(context, content, null, deeplink, platform);
        }
    }

    /**
     * Two platform keys take special paths before the generic ACTION_SEND. "facebook" opens a web
     * sharer when its package is absent and the context is an Activity. "instagram" with a
     * deeplink renders an image on a worker thread and returns. Every other case, including a null
     * platform, builds the chooser below.
     */
    public static void sendShareIntent(Context context, String content, Uri shareUri, String deeplink, String platform) {
        if (platform != null) {
            if (platform.equals("facebook")) {
                String facebookPackageName = SHARE_PACKAGES.get("facebook");
                boolean hasFacebook = false;

                if (!TextUtils.isEmpty(facebookPackageName)) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        // getApplicationInfo throws NameNotFoundException when the package is
                        // unknown, which leaves hasFacebook false. MATCH_UNINSTALLED_PACKAGES also
                        // counts packages that were uninstalled but kept their data.
                        packageManager.getApplicationInfo(facebookPackageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                        hasFacebook = true;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }

                // Without the Facebook app, fall back to the web sharer
                if (!hasFacebook && context instanceof Activity activity) {
                    String encodedLink;
                    try {
                        // The deeplink becomes the value of the sharer's u query parameter, so it
                        // is URL-encoded. A null deeplink gives an empty parameter.
                        encodedLink = deeplink == null ? "" : URLEncoder.encode(deeplink, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Util.exception(e);
                        encodedLink = "";
                    }
                    String shareUrl = String.format("https://www.facebook.com/sharer/sharer.php?u=%s", encodedLink);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
                    return;
                }
            }

            if (platform.equals("instagram")) {
                if (context instanceof Activity && !TextUtils.isEmpty(deeplink)) {
                    // createShareImage draws and compresses a bitmap, so it runs off the calling
                    // thread. It posts its own share back to the main handler.
                    new Thread(() -> createShareImage(context, content, deeplink, platform)).start();
                    return;
                }
            }
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String shareText = joinShareText(content, deeplink);
        if (!TextUtils.isEmpty(shareText)) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        if (!TextUtils.isEmpty(platform) && SHARE_PACKAGES.containsKey(platform)) {
            intent.setPackage(SHARE_PACKAGES.get(platform));
        }

        Intent chooserIntent = null;
        if (shareUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.setType("image/*");
            chooserIntent = Intent.createChooser(intent, null);
            // Grants read and write access on the FileProvider URI to each package that the query
            // returns for the chooser intent, so the receiving app can open the file.
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                context.grantUriPermission(resolveInfo.activityInfo.packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        // A null shareUri means there is no image, so the share is sent as plain text.
        if (chooserIntent == null) {
            intent.setType("text/plain");
            chooserIntent = Intent.createChooser(intent, null);
        }
        context.startActivity(chooserIntent);
    }

    /**
     * Looks for "png" or "webp" anywhere in the string, for example in a data URI header;
     * otherwise the format is "jpeg". Decoding then happens on a new thread.
     */
    public static void shareEncodedImage(Activity activity, String encodedImage, String message) {
        String imgType = "jpeg";
        if (encodedImage.contains("png")) {
            imgType = "png";
        } else if (encodedImage.contains("webp")) {
            imgType = "webp";
        }

        String finalImgType = imgType;
        new Thread(() -> shareBase64Image(encodedImage, activity, message, finalImgType)).start();
    }

    /**
     * Sends the message under several extra keys so that different receivers can pick it up. The
     * image goes to one share file whose name comes from a string resource, so each call
     * overwrites the previous image of the same type.
     */
    public static void shareBitmap(Context context, Bitmap bitmap, String message, String imgType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));
        intent.putExtra("Kdescription", message);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra("sms_body", message);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri shareUri = null;
        if (bitmap != null) {
            try {
                // getShareFile deletes any older file with this name and creates an empty one,
                // which the compress call below then fills.
                File imageFile = getShareFile(context, String.format("%s.%s", context.getString(R.string.pp_share_img_name), imgType));

                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (imgType.contains("png")) {
                    format = Bitmap.CompressFormat.PNG;
                } else if (imgType.contains("webp")) {
                    // WEBP_LOSSLESS exists only from API level 30 (R). Older releases use the
                    // deprecated WEBP constant.
                    format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP;
                }
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    bitmap.compress(format, 100, out);
                    out.flush();
                } catch (IOException e) {
                    Util.exception(e);
                }

                // The authority must match a FileProvider declared in the manifest, and the file
                // must sit under one of its configured paths. Otherwise getUriForFile throws, the
                // catch logs it, and shareUri stays null, so only text is shared.
                shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fp", imageFile);
            } catch (Exception e) {
                Util.exception(e);
            }
        }

        Intent chooserIntent = null;
        if (shareUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.setType("image/*");
            chooserIntent = Intent.createChooser(intent, null);
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                context.grantUriPermission(resolveInfo.activityInfo.packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        if (chooserIntent == null) {
            intent.setType("text/plain");
            chooserIntent = Intent.createChooser(intent, null);
        }
        context.startActivity(chooserIntent);
    }

    /**
     * Returns a freshly created empty file in the app's external "share" directory, falling back
     * to the external storage root when that directory is unavailable. Failures to create the file
     * are only logged, and the File is still returned, so callers find out when they open it for
     * writing.
     */
    public static File getShareFile(Context context, String fileName) {
        File file = context.getExternalFilesDir("share");
        if (file == null) file = Environment.getExternalStorageDirectory();
        String filePath = file.getPath() + "/" + fileName;
        file = new File(filePath);

        boolean isSuccess = true;
        try {
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                // mkdirs returns false when the directory already exists, so isSuccess can be
                // false here even though the file is usable. That result only affects the log
                // line.
                isSuccess = parentFile == null || parentFile.mkdirs();
                isSuccess = isSuccess && file.createNewFile();
            } else {
                // An existing file is deleted and recreated, so the file is always empty before
                // the caller writes to it.
                isSuccess = file.delete() && file.createNewFile();
            }
        } catch (IOException e) {
            Util.exception(e);
            isSuccess = false;
        }

        if (!isSuccess) Util.log("create file false");
        return file;
    }

    /**
     * An empty extra returns content unchanged, even when content is null. Otherwise content, when
     * present, is followed by a newline and then extra. For example, (null, "u") gives "u" and
     * ("a", "u") gives "a\nu".
     */
    public static String joinShareText(String content, String extra) {
        if (TextUtils.isEmpty(extra)) {
            return content;
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(content)) {
            builder.append(content).append("\n");
        }
        builder.append(extra);
        return builder.toString();
    }

    /**
     * Always reports errorCode 0 through completeListener. A link starting with "http" is returned
     * unchanged. An empty link returns defaultLink plus "/". Any other link is prefixed and
     * base64-encoded, then posted to the short-link endpoint. The endpoint's data value is
     * appended to defaultLink, and a failure falls back to defaultLink + "/?_dl=pp&_p=" plus the
     * encoded value.
     */
    public static void createShortLink(Activity activity, String link, CommonStringCompleteListener completeListener) {
        if (!TextUtils.isEmpty(link) && link.startsWith("http")) {
            completeListener.onComplete(0, link);
            return;
        }

        String defaultLink = activity.getString(R.string.singular_share_link);

        String base64Link = "";
        String param = "";
        if (!TextUtils.isEmpty(link)) {
            base64Link = activity.getString(R.string.singular_share_prefix) + Util.base64Encode(link);
            param = "?_dl=pp&_p=" + base64Link;
        }
        String fallbackLink = defaultLink + "/" + param;
        if (TextUtils.isEmpty(base64Link)) {
            completeListener.onComplete(0, fallbackLink);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("p", base64Link);
        // RequestSigner.sign runs on the map before the form body is copied from it, so any
        // entries it adds are part of the POST.
        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");

        String createShortLinkApi = ApiConstants.buildUrl("USER_URL");

        // errorCode defaults to -1 when the response lacks it, so a malformed reply counts as
        // failure and yields fallbackLink. completeListener is called exactly once on each path.
        HttpHelper.HttpCallback listener = (success, result) -> {
            Util.log("SDK short: " + result);
            boolean isSuccess = false;
            if (success) {
                int errorCode = result.optInt("errorCode", -1);
                String linkParam = result.optString("data");

                if (errorCode == 0 && !TextUtils.isEmpty(linkParam)) {
                    isSuccess = true;
                    String finalLink = defaultLink + "/" + linkParam;
                    completeListener.onComplete(0, finalLink);
                }
            }
            if (!isSuccess)
                completeListener.onComplete(0, fallbackLink);
        };
        if (HttpHelper.DEBUG) {
            Util.log(createShortLinkApi + " post data: \n" + params.toString());
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Entries with an empty key are skipped, because a form field needs a name.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (!TextUtils.isEmpty(key)) {
                formBuilder.add(key, entry.getValue());
            }
        }
        HttpHelper.post(createShortLinkApi, formBuilder.build(), null, listener);
    }

    /**
     * A link is shortened first, and the short or fallback URL becomes the deeplink. imagePath is
     * passed to shareText as its contentUrl, so resolveShareUri handles it as a URL, an absolute
     * path or an asset name.
     */
    public static void shareWithImageUrl(Activity activity, String contentText, @Nullable String link, String imagePath, String platform) {
        if (!TextUtils.isEmpty(link)) {
            createShortLink(activity, link, (errorCode, url) -> {
                Util.getMainHandler().post(() -> shareText(activity, contentText, imagePath, url, platform));
            });
            return;
        }
        shareText(activity, contentText, imagePath, null, platform);
    }

    /**
     * Called on a worker thread, and the context must be an Activity because of the cast. The PNG
     * is cached under the MD5 of the joined text, so sharing the same text and link again skips
     * rendering and reuses the existing file.
     */
    public static void createShareImage(Context context, String content, String deeplink, String platform) {
        Activity activity = (Activity) context;
        String shareText = joinShareText(content, deeplink);
        String cacheFileName = Util.md5(shareText) + ".png";
        File shareDir = activity.getExternalFilesDir("share");
        if (shareDir == null) shareDir = Environment.getExternalStorageDirectory();
        File file = new File(shareDir.getPath() + "/" + cacheFileName);
        if (!file.exists()) {
            // The QR square is at least 120 px, or as tall as the text if the text is taller. With
            // no deeplink the minimum is 0, so the square only matches the text height.
            int minJointSize = TextUtils.isEmpty(deeplink) ? 0 : 120;
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(24);
            // Text is wrapped to 640 px at size 24 with 1.3 line spacing. The bitmap is 20 px
            // wider than the layout and gets 40 px of vertical padding plus room for the QR
            // square. For example, a text height of 100 gives a joint size of 120 and a 660 by 260
            // bitmap.
            StaticLayout staticLayout = StaticLayout.Builder.obtain(shareText, 0, shareText.length(), textPaint, 640)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0, 1.3f)
                    .setIncludePad(true)
                    .build();
            int jointBitmapSize = Math.max(staticLayout.getHeight(), minJointSize);
            int frameWidth = staticLayout.getWidth() + (10 * 2);
            int frameHeight = staticLayout.getHeight() + 40 + jointBitmapSize;
            Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(bitmap);
            // All later drawing is shifted 20 px right and down, so the text starts inside the
            // white panel.
            canvas.translate(20, 20);

            Bitmap frameBitmap = bitmap;

            int frameLineWidth = 15;
            float margin = -10;
            // With the 660 by 260 example, frameWidth becomes 630 and frameHeight 230. The rounded
            // rectangle then spans (-10,-10) to (630,230) in translated coordinates. The corners
            // outside it stay transparent, which PNG output keeps.
            frameWidth = frameBitmap.getWidth() - (frameLineWidth * 2);
            frameHeight = frameBitmap.getHeight() - (frameLineWidth * 2);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            RectF rectF = new RectF(margin, margin, frameWidth, frameHeight);
            canvas.drawRoundRect(rectF, 20, 20, paint);
            staticLayout.draw(canvas);

            if (!TextUtils.isEmpty(deeplink)) {
                Bitmap jointBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pp_logo_new);
                if (!TextUtils.isEmpty(deeplink) && jointBitmapSize >= 0) {
                    try {
                        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
                        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                        // H is the highest QR error-correction level, which leaves the most
                        // redundancy for any area the badge drawn next may cover. MARGIN 0 drops
                        // the quiet zone, so the code fills the whole square.
                        hints.put(EncodeHintType.ERROR_CORRECTION, "H");
                        hints.put(EncodeHintType.MARGIN, "0");
                        BitMatrix matrix = new QRCodeWriter().encode(deeplink, BarcodeFormat.QR_CODE, jointBitmapSize, jointBitmapSize, hints);
                        // The pixel array is row-major: module (x, y) goes to index y * size + x,
                        // opaque black when set and opaque white otherwise.
                        int[] pixels = new int[jointBitmapSize * jointBitmapSize];
                        for (int y = 0; y < jointBitmapSize; y++) {
                            for (int x = 0; x < jointBitmapSize; x++) {
                                if (matrix.get(x, y)) {
                                    pixels[y * jointBitmapSize + x] = 0xff000000;
                                } else {
                                    pixels[y * jointBitmapSize + x] = 0xffffffff;
                                }
                            }
                        }
                        Bitmap qrBitmap = Bitmap.createBitmap(jointBitmapSize, jointBitmapSize, Bitmap.Config.ARGB_8888);
                        qrBitmap.setPixels(pixels, 0, jointBitmapSize, 0, 0, jointBitmapSize, jointBitmapSize);
                        if (jointBitmap != null) {
                            qrBitmap = BitmapOverlay.drawBadge(qrBitmap, jointBitmap);
                        }
                        jointBitmap = qrBitmap;
                    } catch (WriterException e) {
                        Util.exception(e);
                        jointBitmap = null;
                    }
                } else {
                    jointBitmap = null;
                }

                // Centres the QR square horizontally within the panel. With frameWidth 630 and
                // size 120, margin is (630 - 120 - 20) / 2 = 245. The top edge is frameHeight -
                // size, so the square's bottom lines up with the panel's bottom edge.
                margin = (float) ((frameWidth - jointBitmapSize - 20) / 2.0);
                if (jointBitmap != null) {
                    canvas.drawBitmap(jointBitmap, margin, frameHeight - jointBitmapSize, null);
                }
            }

            // cacheFileName always ends in ".png", so the branches below select PNG. That keeps
            // the alpha of the rounded corners.
            file = getShareFile(context, cacheFileName);
            String cacheImgType = "jpeg";
            String fileName = file.getName();
            if (fileName.contains(".png")) {
                cacheImgType = "png";
            } else if (fileName.contains(".jpeg")) {
                cacheImgType = "jpeg";
            } else if (fileName.contains(".gif")) {
                cacheImgType = "gif";
            } else {
                cacheImgType = "jpg";
            }

            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (cacheImgType.contains("png")) {
                format = Bitmap.CompressFormat.PNG;
            } else if (cacheImgType.contains("webp")) {
                format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? Bitmap.CompressFormat.WEBP_LOSSLESS
                        : Bitmap.CompressFormat.WEBP;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(format, 100, out);
                out.flush();
            } catch (IOException e) {
                Util.exception(e);
                // A broken file is not kept as the cached image; the next share builds it again.
                file.delete();
            }
        }

        // Reached both after rendering and when the cached file already existed. If rendering
        // failed to write and the file was deleted, this still builds a URI for the missing path.
        Uri shareUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fp", file);

        // The share intent must start from the main thread, while this method runs on a worker.
        Util.getMainHandler().post(() -> shareUriToApp(context, shareUri, platform));
    }

    /**
     * Shares only the image. joinShareText with two empty strings returns an empty string, so no
     * EXTRA_TEXT is added. The platform map may restrict the target package, as in
     * sendShareIntent.
     */
    public static void shareUriToApp(Context context, Uri shareUri, String platform) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String shareText = joinShareText("", "");
        if (!TextUtils.isEmpty(shareText)) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        if (!TextUtils.isEmpty(platform) && SHARE_PACKAGES.containsKey(platform)) {
            intent.setPackage(SHARE_PACKAGES.get(platform));
        }

        Intent chooserIntent = null;
        if (shareUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.setType("image/*");
            chooserIntent = Intent.createChooser(intent, null);
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                context.grantUriPermission(resolveInfo.activityInfo.packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        if (chooserIntent == null) {
            intent.setType("text/plain");
            chooserIntent = Intent.createChooser(intent, null);
        }
        context.startActivity(chooserIntent);
    }

    /**
     * Receives null when no shareable file could be produced.
     */
    public interface UriCallback {
        void onUriReady(@Nullable Uri uri);
    }

    /**
     * Bridges an HTTP result to a UriCallback. A URI is built only when the request succeeded and
     * a target file exists; otherwise the callback gets null.
     */
    public static void notifyFileUri(Context context, @Nullable File file, UriCallback uriCallback, boolean isSuccess, JSONObject json) {
        Uri uri = isSuccess && file != null
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fp", file)
                : null;
        uriCallback.onUriReady(uri);
    }

    /**
     * Copies media into the share directory and reports a FileProvider URI. URLs starting with
     * "http" are downloaded asynchronously and reported from the download callback. Paths starting
     * with "/" are copied from disk, and anything else is read from the assets. The last two
     * report synchronously, and an empty or failed path reports null.
     */
    public static void resolveShareUri(Context context, String mediaPath, UriCallback uriCallback) {
        Uri uri = null;
        File file = null;
        if (!TextUtils.isEmpty(mediaPath)) {
            if (mediaPath.startsWith("http")) {
                // The extension is chosen by substring, defaulting to ".jpg". The name is the MD5
                // of the URL, so repeated downloads of one URL overwrite the same file.
                String imgType = ".jpg";
                if (mediaPath.contains(".png")) {
                    imgType = ".png";
                } else if (mediaPath.contains(".jpeg")) {
                    imgType = ".jpeg";
                } else if (mediaPath.contains(".gif")) {
                    imgType = ".gif";
                }

                file = getShareFile(context, Util.md5(mediaPath) + imgType);

                File finalFile = file;
                HttpHelper.HttpCallback listener = (isSuccess, result) -> {
                    notifyFileUri(context, finalFile, uriCallback, isSuccess, result);
                };
                if (TextUtils.isEmpty(mediaPath)) {
                    HttpHelper.sendError(listener, "url is empty");
                } else {
                    HttpUrl url = HttpUrl.parse(mediaPath);
                    if (url == null) {
                        HttpHelper.sendError(listener, "url is invalid");
                    } else {
                        Request request = new Request.Builder()
                                .url(url.newBuilder().build())
                                .addHeader("Connection", "close")
                                .build();
                        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                        clientBuilder.retryOnConnectionFailure(MapParams.parseRetryOnConnectionFailure(null));
                        // The request is enqueued, and FileDownloadCallback receives both the
                        // listener and the target file. The result therefore reaches notifyFileUri
                        // on OkHttp's callback thread.
                        clientBuilder.build().newCall(request).enqueue(new FileDownloadCallback(listener, finalFile));
                    }
                }
                // Returning here keeps the synchronous onUriReady(null) at the end from firing
                // before the download completes.
                return;
            } else if (mediaPath.startsWith("/")) {
                File sourceFile = new File(mediaPath);
                if (sourceFile.exists()) {
                    try (FileInputStream in = new FileInputStream(sourceFile)) {
                        // The copy keeps the source file's name, so two sources with the same name
                        // share one target file. The loop stops when read returns -1.
                        file = getShareFile(context, sourceFile.getName());
                        byte[] buff = new byte[8192];
                        int length;
                        try (FileOutputStream out = new FileOutputStream(file);) {
                            while ((length = in.read(buff)) > -1) {
                                out.write(buff, 0, length);
                            }
                            out.flush();
                        } catch (IOException e) {
                            Util.exception(e);
                            file = null;
                        }
                    } catch (IOException e) {
                        Util.exception(e);
                        file = null;
                    }
                }
            } else {
                // The asset name is used as a relative path under the share directory. For
                // example, "img/a.png" becomes share/img/a.png, and getShareFile creates the img
                // directory.
                try (InputStream in = context.getAssets().open(mediaPath)) {
                    file = getShareFile(context, mediaPath);
                    if (in != null) {
                        byte[] buff = new byte[8192];
                        int length;
                        try (FileOutputStream out = new FileOutputStream(file);) {
                            while ((length = in.read(buff)) > -1) {
                                out.write(buff, 0, length);
                            }
                            out.flush();
                        } catch (IOException e) {
                            Util.exception(e);
                            file = null;
                        }
                    } else {
                        file = null;
                    }
                } catch (IOException e) {
                    Util.exception(e);
                    file = null;
                }
            }
            // file is null after any copy failure or when an absolute path does not exist, and the
            // callback then receives a null URI.
            if (file != null) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fp", file);
            }
        }
        uriCallback.onUriReady(uri);
    }
}
