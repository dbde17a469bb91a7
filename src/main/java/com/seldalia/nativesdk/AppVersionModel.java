package com.seldalia.nativesdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * 应用版本信息模型类 (App Version Model)
 * <p>
 * 封装应用版本数据，
 * 支持从 Map 或 JSONObject 两种数据源构建实例
 */
public final class AppVersionModel {

    /** 版本号（整数） */
    public final int code;

    /** 版本名称 */
    public final String name;

    /**
     * 版本类型（决定更新行为等级）
     */
    public final int type;

    /**
     * 使用原始 Map 构建实例
     *
     * @param map 包含版本信息的原始 Map
     */
    public AppVersionModel(Map<String, Object> map) {
        // A missing type defaults to 1 here, while a null JSONObject gives 0.
        this.code = MapParams.readIntParam(map, "code", 0);
        this.name = MapParams.readName(map);
        this.type = MapParams.readIntParam(map, "type", 1);
    }

    /**
     * 使用 JSONObject 构建实例
     * <p>
     * 从 JSON 数据解析版本信息，
     * 支持字符串类型的版本类型（"force"/"tips"/"pass"）
     *
     * @param json 包含版本信息的 JSON 对象
     */
    public AppVersionModel(JSONObject json) {
        if (json != null) {
            this.code = json.optInt("code", 0);
            this.name = json.optString("name", "");

            // force=2, tips=1, pass=0，否则按数字读取
            String versionType = json.optString("type");
            if (versionType.equalsIgnoreCase("force"))
                this.type = 2;
            else if (versionType.equalsIgnoreCase("tips"))
                this.type = 1;
            else if (versionType.equalsIgnoreCase("pass"))
                this.type = 0;
            else
                this.type = json.optInt("type", 1);
        } else {
            // JSON 为 null 时使用默认值
            this.code = 0;
            this.name = "";
            this.type = 0;
        }
    }

    /**
     * 返回版本信息的字符串表示
     *
     * @return 包含 code、name、type 的字符串
     */
    @Override
    public String toString() {
        return "AppVersionModel{" +
                "code=" + code +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}';
    }
}
