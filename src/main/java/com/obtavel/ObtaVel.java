package com.obtavel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * 统计sdk入口类
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused", "deprecation", "unchecked"})
public class ObtaVel {

    public interface Callback {
        void onValue(BindData data);
    }

    // Stays null until init runs with a configured appId; every other entry point checks it first.
    private static TrackManager trackManager;

    /**
     * sdk初始化
     *
     * @param application app
     */
    public static void init(Application application) {
        if (application == null) {
            SdkUtils.logError("初始化失败，application=null", null);
            return;
        }
        // Without an appId the manager is never created, so later calls do nothing or answer null.
        // A repeated init keeps the first manager.
        if (TextUtils.isEmpty(SdkUtils.readAppId(application))) {
            SdkUtils.logError("请配置appId", null);
        } else if (trackManager == null) {
            trackManager = new TrackManager(application);
        }
        // Runs even when appId is missing, and on the first call creates and stores the device id.
        SdkUtils.logInfo(SdkUtils.getDeviceId(application));
    }

    /**
     * 获取绑定数据, 异步方式.
     * 服务器未返回数据时, 回调会加入队列, 响应返回后, 会调用callback#onValue()
     *
     * @param context  ctx
     * @param callback 拿到数据后调用
     */
    public static void getBindData(Context context, Callback callback) {
        // Before init the callback still fires, with null, so callers are not left waiting.
        if (isInitialized()) {
            trackManager.requestBindData(context, callback);
        } else if (callback != null) {
            callback.onValue(null);
        }
    }

    private static boolean isInitialized() {
        if (trackManager == null) {
            SdkUtils.logError("请先调用init方法进行初始化", null);
        }
        return trackManager != null;
    }

    /**
     * 获取一次绑定数据(只有第一次调用有效), 再次调用时无效
     *
     * @param context  ctx
     * @param callback 拿到数据后调用
     */
    public static void getBindDataOnce(Context context, Callback callback) {
        if (isInitialized()) {
            trackManager.requestBindDataOnce(context, callback);
        } else if (callback != null) {
            callback.onValue(null);
        }
    }

    /**
     * 注册时调用, 用于识别注册用户
     *
     * @param context 应用上下文
     * @param userId  register name
     */
    public static void onRegister(Context context, String userId) {
        if (isInitialized()) {
            trackManager.sendRegister(context, userId);
        }
    }

    /**
     * 发送事件到服务器
     *
     * @param context   应用上下文
     * @param eventName event name
     */
    public static void onEvent(Context context, String eventName) {
        if (isInitialized()) {
            trackManager.trackEvent(context, eventName, null);
        }
    }

    /**
     * 发送事件到服务器
     *
     * @param context   应用上下文
     * @param eventName event name
     * @param money     事件价值
     */
    public static void onEvent(Context context, String eventName, double money) {
        if (isInitialized()) {
            // money is sent as its decimal string, e.g. 9.9 becomes "9.9", in the same event_value
            // slot that onRegister uses for the user name.
            trackManager.trackEvent(context, eventName, String.valueOf(money));
        }
    }

}
