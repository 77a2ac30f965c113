/*
 * Coordinates binding lookup and event posting for the SDK. On the first start after install, the
 * constructor either stores binding data found natively or fetches it from the server. It then
 * registers the daily launch tracker. While a fetch is in flight, requestBindData queues callbacks
 * for the response handler to drain; otherwise it answers at once from stored data. trackEvent
 * sends every event through requestBindData, so posts carry the channel id once it is known.
 */
package com.obtavel;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
public class TrackManager {

    // Each entry point rebinds this to the latest context it received. Because the reference is
    // weak, contextRef.get() may return null.
    private WeakReference<Context> contextRef;
    // 是否正在绑定
    private boolean fetchingBindData;
    // 正在绑定时的回调队列
    private List<ObtaVel.Callback> callbacks;

    /**
     * 处理绑定数据
     */
    private void handleBindData(BindData data, Context ctx) {
        // Data is stored only when its appId is non-empty and equals the manifest appId. Otherwise
        // it is only logged, and stored data stays as it was.
        if (!TextUtils.isEmpty(data.appId) && data.appId.equals(SdkUtils.readAppId(ctx))) {
            SdkUtils.saveBindData(ctx, data);
        } else {
            SdkUtils.logError("获取到的appId与jssdk配置的不一致", null);
        }
    }

    private void bindContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * 初始化SDK
     */
    TrackManager(Application application) {
        bindContext(application);
        // 首次, 需要处理tc
        if (SdkUtils.isFirstStart(contextRef.get())) {
            BindData localBindData = loadLocalBindData();
            if (localBindData != null) {
                handleBindData(localBindData, contextRef.get());
            } else {
                // 首次，请求绑定数据
                fetchBindData(contextRef.get());
            }
        }
        // 监控每次进入app
        application.registerActivityLifecycleCallbacks(new ActivityLaunchTracker(this));
    }

    /**
     * 读取配置拿到的绑定数据
     */
    private BindData loadLocalBindData() {
        return contextRef.get() != null ? BindData.fromJson(Engine.findLocalBindDataString(contextRef.get())) : null;
    }

    /**
     * 注意这里仅仅是第一次安装的时候才会触发请求绑定数据的逻辑
     * 对于已经安装但是因为绑定查询没有查询到数据的设备, 此后是不会再让请求绑定数据的了
     */
    private void fetchBindData(final Context context) {
        // 请求绑定数据
        Map<String, String> requestParams = buildDeviceParams(context);
        // 拿到配置的tc码
        int tCode = Engine.findTrackCode(context);
        // 如果拿到了tc码, 就拼接到请求url
        if (tCode != -1) {
            // A track code of -1 means none, so tc is sent only when one was found.
            requestParams.put("tc", String.valueOf(tCode));
        }
        // Set before the request starts, so requestBindData calls made meanwhile queue their
        // callbacks instead of reading storage that is not yet filled.
        this.fetchingBindData = true;
        HttpRequester.get(SdkConstants.BIND_DATA_URL, requestParams, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Runs on the main thread through onPostExecute. A null or empty response, from an
                // IOException or a non-200 status, parses to null, and the queued callbacks then
                // receive null. The queue is cleared once all have been called.
                fetchingBindData = false;
                BindData bindData = BindData.fromJson(value);
                if (bindData != null) {
                    handleBindData(bindData, context);
                }
                if (callbacks != null) {
                    for (ObtaVel.Callback callback : callbacks) {
                        callback.onValue(bindData);
                    }
                    callbacks.clear();
                }
            }
        });
    }

    /**
     * 发送事件或者请求绑定数据的时候, 需要拿到手机的基本信息
     */
    private Map<String, String> buildDeviceParams(Context context) {
        Map<String, String> params = new HashMap<>();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Sizes are in dp: pixels divided by density, then rounded. For example, 1080 px at
        // density 2.75 gives 392.7, sent as 393.
        params.put("width", String.valueOf(Math.round(dm.widthPixels / dm.density)));
        params.put("height", String.valueOf(Math.round(dm.heightPixels / dm.density)));
        params.put("pixel_ratio", String.valueOf(dm.density));
        params.put("local_ip", SdkUtils.getLocalIp());
        params.put("model", Build.MODEL);
        params.put("id", Build.ID);
        params.put("os_version_code", String.valueOf(Build.VERSION.SDK_INT));
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("platform", "Android");
        params.put("app_id", SdkUtils.readAppId(context));
        params.put("device_id", SdkUtils.getDeviceId(context));
        params.put("version_name", SdkUtils.getVersionName(context));
        String signature = SdkUtils.getSignatureHash(context);
        if (!TextUtils.isEmpty(signature)) {
            // s is the SHA-1 of the certificate's SHA-1 hex string, and it is omitted when no
            // signature was read.
            params.put("s", SdkUtils.sha1HexString(signature));
        }
        return params;
    }

    /**
     * 请求绑定数据
     */
    void requestBindData(Context context, ObtaVel.Callback callback) {
        bindContext(context);
        if (fetchingBindData) {
            if (callbacks == null) {
                callbacks = new ArrayList<>();
            }
            if (callback != null) {
                callbacks.add(callback);
            }
        } else if (callback != null) {
            if (contextRef.get() != null) {
                callback.onValue(SdkUtils.loadBindData(contextRef.get()));
            } else {
                callback.onValue(null);
            }
        }
    }

    /**
     * 一次请求绑定数据
     */
    void requestBindDataOnce(Context context, ObtaVel.Callback callback) {
        bindContext(context);
        // Only the first call after install gets through. Later calls return without ever invoking
        // the callback.
        if (SdkUtils.shouldCallBindDataOnce(context)) {
            requestBindData(context, callback);
        }
    }

    /**
     * 发送事件给服务器
     */
    void trackEvent(Context context, String code, String value) {
        bindContext(context);
        final Map<String, String> params = buildDeviceParams(context);
        params.put("event_id", code);
        if (!TextUtils.isEmpty(value)) {
            params.put("event_value", value);
        }
        // The event is posted inside this callback, so while a fetch is running it waits for the
        // response. channel_id is added only when the binding has a non-empty channel id.
        requestBindData(context, new ObtaVel.Callback() {
            @Override
            public void onValue(BindData data) {
                // 存在渠道数据, 将渠道id拼接到发送事件的参数中
                if (data != null && !TextUtils.isEmpty(data.channelId)) {
                    params.put("channel_id", data.channelId);
                }
                HttpRequester.post(SdkConstants.EVENT_URL, params, null);
            }
        });
    }

    /**
     * 注册事件
     *
     * @param registerName 注册的用户名
     */
    void sendRegister(Context context, String registerName) {
        if (!TextUtils.isEmpty(registerName)) {
            // 只取前128位
            registerName = registerName.length() > 128 ? registerName.substring(0, 128) : registerName;
            trackEvent(context, SdkConstants.EVENT_REGISTER, registerName);
        }
    }

    /**
     * 发送启动事件
     */
    void sendLaunch(Context context) {
        trackEvent(context, SdkConstants.EVENT_LAUNCH, null);
    }

}
