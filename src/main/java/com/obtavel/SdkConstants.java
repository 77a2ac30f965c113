/*
 * Gathers the endpoint URLs, the manifest meta-data key, preference file and key names, and
 * reserved event ids used by the other classes.
 */
package com.obtavel;

/**
 * sdk中一些常量配置
 */
class SdkConstants {

    private static final String BASE_URL = "https://analytics.example";

    /**
     * Both endpoints are built from BASE_URL, so changing it moves event posting and binding
     * lookup together.
     */
    static final String EVENT_URL = BASE_URL + "/api/sdk/event";

    static final String BIND_DATA_URL = BASE_URL + "/api/sdk/binddata";
    // AndroidManifest中配置appid的meta-data key
    static final String APP_ID_META_KEY = "OBTAVEL_APPID";
    // 本地存储首次启动信息
    static final String PREFS_NAME = "com.obtavel.prefs";
    // 是否是首次进入app的key
    static final String KEY_FIRST_START = "first_start";
    // 是否要一次请求推广数据
    static final String KEY_CALL_BIND_DATA_ONCE = "call_bind_data_once";
    // 本地存账户绑定数据
    static final String KEY_BIND_DATA = "bind_data";

    // 注册事件
    static final String EVENT_REGISTER = "__register__";
    // 启动事件
    static final String EVENT_LAUNCH = "__launch__";

}
