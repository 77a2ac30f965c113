/*
 * Holds the app, channel and extra data fields of a binding and parses them from JSON text. Input
 * that is empty, malformed or has all three fields empty is rejected. TrackManager feeds it both
 * the native local string and server responses, and SdkUtils stores its fields.
 */
package com.obtavel;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindData {

    // 应用ID
    String appId;
    // 渠道ID
    String channelId;
    // 携带的附加信息
    String data;

    public String getAppId() {
        return appId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getData() {
        return data;
    }

    private static final String FIELD_APP_ID = "app_id";
    private static final String FIELD_CHANNEL_ID = "channel_id";
    private static final String FIELD_DATA = "data";

    /**
     * Returns null both for a missing key and for a JSON null value, so fromJson treats absent and
     * null fields the same way.
     */
    private static String getStringSafe(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            return jsonObject.getString(key);
        } else {
            return null;
        }
    }

    static BindData fromJson(String jsonStr) {
        // Null or empty input gives null, and so does any JSONException caught below, so callers
        // never see an exception.
        if (TextUtils.isEmpty(jsonStr)) return null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String appId = getStringSafe(jsonObject, FIELD_APP_ID);
            String channelId = getStringSafe(jsonObject, FIELD_CHANNEL_ID);
            String data = getStringSafe(jsonObject, FIELD_DATA);
            // 三个全部空的时候, 就当无效吧
            if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(channelId) && TextUtils.isEmpty(data)) {
                return null;
            }
            return new BindData(appId, channelId, data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    BindData() {
    }

    BindData(String appId, String channelId, String data) {
        this.appId = appId;
        this.channelId = channelId;
        this.data = data;
    }

    @Override
    public String toString() {
        return "BindData{" +
                "appId='" + appId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
