/*
 * Decides whether a newer app version exists and reports the outcome through JSON listeners. Each
 * public entry point first loads the signed remote config through ConfigLoader.loadConfig and
 * falls back to ConfigLoader.loadConfigDict when that request fails. A newer version requires a
 * remote code above 0, a current versionCode above 0, a remote code higher than the current one,
 * and a type other than 0; type 2 marks a forced upgrade. checkUpgrade only returns this verdict.
 * checkUpgradeWithCallbacks shows a dialog through SimpleDialogManager and ends in either the
 * update or the cancel listener, always with the JSON shape built by buildUpgradeResult.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.nativesdk.interfaces.CommonDictCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionUpgradeChecker {
    public static void checkUpgrade(final Activity activity, final CommonJsonCompleteListener listener) {
        ConfigLoader.loadConfig(activity, (success, data) -> handleUpgradeResponse(listener, activity, success, data));
    }

    public static void handleUpgradeResponse(CommonJsonCompleteListener listener, Activity activity, boolean success, JSONObject data) {
        if (success) {
            // A missing "data" object leaves code at 0, which gives status 68011 and upgrade 0.
            JSONObject dataDict = data.optJSONObject("data");
            int code = 0;
            String name = "";
            int type = 0;

            if (null != dataDict) {
                code = dataDict.optInt("code", 0);
                name = dataDict.optString("name", "");
                // type may be a word or a number: force maps to 2, tips to 1 and pass to 0. Any
                // other value is read as a number with 1 as the default, so "3" gives 3 and an
                // unrecognised word gives 1.
                String typeStr = dataDict.optString("type");
                if (typeStr.equalsIgnoreCase("force")) {
                    type = 2;
                } else if (typeStr.equalsIgnoreCase("tips")) {
                    type = 1;
                } else if (typeStr.equalsIgnoreCase("pass")) {
                    type = 0;
                } else {
                    type = dataDict.optInt("type", 1);
                }
            }

            // Status is 0 whenever the server names a version, even one that is not newer. Only a
            // missing or zero code gives 68011.
            int statusCode = code > 0 ? 0 : 68011;
            boolean upgrade = code > 0;
            boolean isForce = false;
            if (code > 0) {
                int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
                // Example: remote 120, local 115 and type tips give upgrade 1 and force 0, while
                // local 120 or type pass give upgrade 0. A local code that safeInt cannot parse
                // becomes 0 and suppresses the upgrade.
                upgrade = code > 0 && currentVersion > 0 && code > currentVersion && type != 0;
                isForce = type == 2;
            }

            JSONObject resultData = new JSONObject();
            try {
                resultData.put("upgrade", upgrade ? 1 : 0);
                resultData.put("upgrade_force", isForce ? 1 : 0);
                resultData.put("current_version_name", DeviceInfo.versionName);
                resultData.put("current_version_code", Integer.parseInt(DeviceInfo.versionCode));
                resultData.put("upgrade_version_name", name);
                resultData.put("upgrade_version_code", code);
            } catch (JSONException e) {
                Util.exception(e);
            }

            listener.onComplete(statusCode, resultData);
        } else {
            // Fallback path: resultCode 0 gives status 0 with the dictionary's version. Any other
            // code gives status 68010 with an empty result.
            ConfigLoader.loadConfigDict(activity, (resultCode, resultDict) -> {
                int statusCode;
                AppVersionModel versionModel = null;

                if (resultCode == 0) {
                    versionModel = new AppVersionModel(resultDict);
                    statusCode = 0;
                } else {
                    statusCode = 68010;
                }

                // 构建数据字典
                JSONObject resultData = buildUpgradeResult(versionModel);

                listener.onComplete(statusCode, resultData);
            });

        }
    }

    /**
     * Builds the shared result shape. A null model or a code of 0 gives upgrade 0, force 0, an
     * empty name and code 0. upgrade_force follows type 2 whenever the code is above 0, even if
     * that version is not newer.
     */
    public static JSONObject buildUpgradeResult(AppVersionModel versionModel) {
        boolean upgrade = false, isForce = false;
        if (versionModel != null && versionModel.code > 0) {
            int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
            upgrade = versionModel.code > 0 &&
                    currentVersion > 0 &&
                    versionModel.code > currentVersion &&
                    versionModel.type != 0;
            isForce = versionModel.type == 2;
        }
        JSONObject resultData = new JSONObject();
        try {
            resultData.put("upgrade", upgrade ? 1 : 0);
            resultData.put("upgrade_force", isForce ? 1 : 0);
            resultData.put("current_version_name", DeviceInfo.versionName);
            resultData.put("current_version_code", Integer.parseInt(DeviceInfo.versionCode));
            resultData.put("upgrade_version_name", versionModel != null ? versionModel.name : "");
            resultData.put("upgrade_version_code", versionModel != null ? versionModel.code : 0);
        } catch (JSONException e) {
            Util.exception(e);
        }

        return resultData;
    }

    public static void checkUpgradeWithCallbacks(final Activity activity, final CommonJsonCompleteListener updateListener, final CommonJsonCompleteListener cancelListener) {
        ConfigLoader.loadConfig(activity, (success, data) -> handleUpgradeWithCallbacks(activity, updateListener, cancelListener, success, data));
    }

    public static void handleUpgradeWithCallbacks(Activity activity, CommonJsonCompleteListener updateListener, CommonJsonCompleteListener cancelListener, boolean success, JSONObject rootData) {
        if (success) {
            JSONObject dataDict = rootData.optJSONObject("data");

            // 处理成功响应，转换为 AppVersionModel
            AppVersionModel versionModel = new AppVersionModel(dataDict);

            int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
            boolean hasUpdate = versionModel.code > 0 &&
                    currentVersion > 0 &&
                    versionModel.code > currentVersion &&
                    versionModel.type != 0;

            if (hasUpdate) {
                // 有更新，显示对话框
                showUpgradeDialog(activity, versionModel, updateListener, cancelListener);
            } else {
                // 没有更新，直接调用取消回调
                int errorCode = versionModel.code > 0 ? 68012 : 68014;
                JSONObject resultData = buildUpgradeResult(versionModel);

                // 68012 means a version was named but is not newer or has type 0; 68014 means no
                // version code was returned.
                cancelListener.onComplete(errorCode, resultData);
            }
        } else {
            // 请求失败时改用字典数据
            ConfigLoader.loadConfigDict(activity, (resultCode, dataMap) -> handleUpgradeDict(activity, updateListener, cancelListener, resultCode, dataMap));
        }
    }

    public static void handleUpgradeDict(Activity activity, CommonJsonCompleteListener updateListener, CommonJsonCompleteListener cancelListener, int resultCode, Map dataMap) {
        AppVersionModel versionModel = null;

        if (resultCode == 0) {
            versionModel = new AppVersionModel(dataMap);
        }

        // Stays 68011 when the dictionary request failed, because there is no model to refine it.
        int errorCode = 68011;

        boolean hasUpdate = false;
        if (versionModel != null) {
            int currentVersion = Util.safeInt(DeviceInfo.versionCode, 0);
            hasUpdate = versionModel.code > 0 &&
                    currentVersion > 0 &&
                    versionModel.code > currentVersion &&
                    versionModel.type != 0;

            if (hasUpdate) {
                // 有更新，显示对话框
                showUpgradeDialog(activity, versionModel, updateListener, cancelListener);
                // Once the dialog is shown it decides the outcome, so no cancel result is sent
                // here.
                return;
            } else {
                errorCode = versionModel.code > 0 ? 68012 : 68014;
            }
        }

        JSONObject resultData = buildUpgradeResult(versionModel);

        cancelListener.onComplete(errorCode, resultData);
    }

    public static void showUpgradeDialog(Activity activity, AppVersionModel versionModel, CommonJsonCompleteListener updateListener, CommonJsonCompleteListener cancelListener) {
        // Appends the current and new versions as name and code pairs, using "-" when the new name
        // is empty.
        String versionInfo = String.format("\n\n%s: %s (%s)\n%s: %s (%s)",
                activity.getString(R.string.pp_current_version),
                DeviceInfo.versionName,
                DeviceInfo.versionCode,
                activity.getString(R.string.pp_upgrade_version),
                TextUtils.isEmpty(versionModel.name) ? "-" : versionModel.name,
                versionModel.code);

        // 是否强制更新
        boolean isForce = versionModel.type == 2;

        String title = activity.getString(R.string.pp_new_version_title);
        String content = activity.getString(isForce ? R.string.pp_new_version_msg_force : R.string.pp_new_version_msg);
        if (!TextUtils.isEmpty(versionInfo)) {
            content += versionInfo;
        }
        // The combined message is used as a format pattern with DeviceInfo.upgradeHint as its
        // argument, so the appended version lines are part of that pattern.
        content = String.format(content, String.format(":\n\n%s", DeviceInfo.upgradeHint));

        String buttonUpdate = activity.getString(R.string.pp_version_button_update);
        // Forced upgrades pass the literal "gone" to SimpleDialogManager instead of the "later"
        // label.
        String buttonClose = isForce ? "gone" : activity.getString(R.string.pp_version_button_later);

        // Built once before the dialog is shown, so both buttons report the same data: update
        // reports 0 and close reports 68013.
        JSONObject resultData = buildUpgradeResult(versionModel);
        SimpleDialogManager.DialogAction okAction = () -> updateListener.onComplete(0, resultData);

        SimpleDialogManager.DialogAction closeAction = () -> cancelListener.onComplete(68013, resultData);

        SimpleDialogManager.getInstance().showDialog(activity, title, content, buttonUpdate, okAction, buttonClose, closeAction);
    }
}
