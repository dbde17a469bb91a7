/*
 * Fetches the cross-promotion video list from the server and either plays it through a
 * CrossingVideoPromo or hands it to a listener reshaped as JSON. start stores the promo and,
 * unless it is already active, requests the list. handleResponse turns the entries into
 * CrossingData, skipping this app's own package, and applies the shared padPercent and
 * showInterval. It then shows the entry at promo.playIndex unless the last close falls within the
 * interval. loadVideos makes the same request, but filterResponse builds a JSON result and touches
 * no promo.
 */
package com.seldalia.nativesdk;

import android.text.TextUtils;

import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 交叉推广视频处理类
 */
public final class CrossingVideoManager {

  /**
   * Double-checked lazy singleton; volatile makes the fully built instance visible to other
   * threads.
   */
  public static volatile CrossingVideoManager instance;

  public static CrossingVideoManager getInstance() {
    if (instance == null) {
      synchronized(CrossingVideoManager.class) {
        if (instance == null) {
          instance = new CrossingVideoManager();
        }
      }
    }
    return instance;
  }

  public CrossingVideoPromo promo;

  public void start(CrossingVideoPromo promo) {
    // handleResponse reads this field when the response arrives, so a second start before the
    // first response replaces the promo that both responses use.
    this.promo = promo;
    if (promo.active) {
      Util.log("Crossing video is showing");
      return;
    }
    fetchCrossingVideos(this::handleResponse);
  }

  private void handleResponse(int errorCode, JSONObject response) {
    if (response == null) {
      Util.log("Crossing video is null");
      return;
    }
    final String localPackage = DeviceInfo.packageName;
    ArrayList<CrossingData> data = new ArrayList<>();
    try {
      final int errno = response.optInt("errorCode", -1);
      // Any errorCode other than 0, including a missing one read as -1, yields no entries.
      // getString throws on a missing key, and the catch keeps the entries added so far.
      if (0 == errno) {
        final JSONObject info = response.optJSONObject("data");
        if (info != null && info.length() != 0) {
          int width = info.optInt("width");
          int height = info.optInt("height");
          int posX = info.optInt("pos_x");
          int posY = info.optInt("pos_y");
          if (info.has("pad_percent")) {
            CrossingData.padPercent = info.getDouble("pad_percent");
            // A pad_percent of 0 becomes 1. Both values are static, so every CrossingData shares
            // them.
            if (0 == CrossingData.padPercent) CrossingData.padPercent = 1;
          }
          if (info.has("show_interval"))
            CrossingData.showInterval = info.getInt("show_interval");
          final JSONArray list = info.optJSONArray("list");
          if (null != list) {
            for (int i = 0; i < list.length(); ++i) {
              final JSONObject entry = list.getJSONObject(i);
              final String packageName = entry.getString("package_name");
              // Entries for this app's own package are dropped; an entry with an empty package
              // name is kept.
              if (!TextUtils.isEmpty(packageName) && packageName.equals(localPackage)) continue;
              CrossingData item = new CrossingData(
                  entry.getString("video_url"),
                  entry.getString("video_pic"),
                  entry.getString("title"),
                  entry.getString("message"),
                  entry.getString("jump_url"),
                  packageName, width, height, posX, posY);
              data.add(item);
            }
          }
        }
      } else Util.log(response.toString());
    } catch (Exception e) { Util.exception(e); }
    final int showInterval = CrossingData.showInterval;
    final long closeTime = NotificationCanceller.getPreferences(promo.activity)
        .getLong("crossing_close_time", 0L);
    long now;
    // Not shown again while the last close lies within the show interval
    if (closeTime > 0L && showInterval > 0 && (now = Util.timestamp()) > closeTime
        && now - closeTime < showInterval) {
      Util.log("Crossing video in interval");
      return;
    }
    // If the promo became active while the request was in flight, it is left alone and the new
    // list is discarded.
    if (data.size() > 0 && !promo.active) {
      promo.playlist = data.toArray(new CrossingData[0]);
      final CrossingData[] videos = promo.playlist;
      // If playIndex is beyond the new list, nothing is shown.
      if (videos != null && promo.playIndex < videos.length) {
        promo.showPromo(videos[promo.playIndex]);
      }
      return;
    }
    Util.log("Crossing video is empty.");
  }

  //----------------------------------------------------
  // STATIC: Tool functions
  //----------------------------------------------------

  public static void loadVideos(CommonJsonCompleteListener onListener) {
    // filter and map to json format array
    fetchCrossingVideos((errorCode, response) -> filterResponse(onListener, errorCode, response));
  }

  public static void filterResponse(
      CommonJsonCompleteListener onListener, int errorCode, JSONObject response) {
    // A nonzero server errorCode, missing or empty data, or no entries left after filtering all
    // produce a null result reported with code 68003. Otherwise the caller's errorCode passes
    // through unchanged.
    JSONObject result;
    if (response != null) {
      final String localPackage = DeviceInfo.packageName;
      result = new JSONObject();
      try {
        final int errno = response.optInt("errorCode", -1);
        if (0 != errno) {
          Util.log(response.toString());
          result = null;
        } else {
          final JSONObject info = response.optJSONObject("data");
          if (info == null || info.length() == 0) {
            result = null;
          } else {
            result.put("width", info.optInt("width"));
            result.put("height", info.optInt("height"));
            result.put("pos_x", info.optInt("pos_x"));
            result.put("pos_y", info.optInt("pos_y"));
            // Unlike handleResponse, this defaults a missing pad_percent to 1 but passes an
            // explicit 0 on as 0.
            result.put("pad_percent", info.optDouble("pad_percent", 1));
            result.put("show_interval", info.optInt("show_interval"));
            final JSONArray list = info.optJSONArray("list");
            final JSONArray resultList = new JSONArray();
            if (null != list) {
              for (int i = 0; i < list.length(); ++i) {
                final JSONObject entry = list.getJSONObject(i);
                final String packageName = entry.getString("package_name");
                if (!TextUtils.isEmpty(packageName) && packageName.equals(localPackage)) continue;
                JSONObject crossing = new JSONObject();
                crossing.put("video_url", entry.optString("video_url"));
                crossing.put("video_pic", entry.optString("video_pic"));
                crossing.put("title", entry.optString("title"));
                crossing.put("message", entry.optString("message"));
                crossing.put("jump_url", entry.optString("jump_url"));
                resultList.put(crossing);
              }
            }
            if (resultList.length() == 0) result = null;
            else result.put("list", resultList);
          }
        }
      } catch (Exception e) {
        // When a list entry lacks package_name, result stays as the partly built object, possibly
        // without "list", and it is still delivered.
        Util.exception(e);
      }
    } else {
      result = null;
    }
    onListener.onComplete(result == null ? 68003 : errorCode, result);
  }

  public static void fetchCrossingVideos(CommonJsonCompleteListener onResult) {
    final String localPackage = DeviceInfo.packageName;
    final HashMap<String, String> params = new HashMap<String, String>() {{
      put("package_name", localPackage);
      put("platform", "1");
      put("lang", DeviceInfo.language);
    }};
    // package_name, platform and lang are signed by RequestSigner before the request is sent.
    RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
    // On failure the response is still passed on, with code 68001 in place of 0.
    HttpHelper.get(ApiConstants.buildUrl("CROSSING"), params,
        null, (isSuccess, response) -> onResult.onComplete(
            isSuccess ? 0 : 68001, response));
  }
}
