/*
 * Sends signed, form-encoded HTTPS requests on an AsyncTask and hands the response body to an
 * optional callback on the main thread. get and post both go through requestAsync, which runs
 * sendRequest. sendRequest fills nulls in the caller's map, adds timestamp, nonce and sign to a
 * copy, and encodes it into the query string for GET or the body for POST. A 200 response returns
 * its body. Any other status logs the server's error field and returns an empty string, and an
 * IOException yields null.
 */
package com.obtavel;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class HttpRequester {

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    /**
     * Used for both connecting and reading, so each phase gives up after about two seconds.
     */
    private static final int TIMEOUT_MS = 2000;


    /**
     * Joins non-null entries as key=value, URL-encoding values in UTF-8 but leaving keys as they
     * are, then drops the leading '&'. For example, {a=1, b=x y} gives a=1&b=x+y, in the map's
     * iteration order. A null map, an empty map, or one with only null values gives an empty
     * string.
     */
    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) return "";
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) continue;
            stringBuilder.append(String.format("&%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8")));
        }
        return stringBuilder.length() > 0 ? stringBuilder.substring(1) : "";
    }

    /**
     * Copies the params, adds timestamp and a random nonce, then signs the key-sorted string. For
     * example {b=2, a=1} signs "a=1&b=2&nonce=…&timestamp=…". sign is added after signing, so it
     * is not part of the signed text.
     */
    private static Map<String, String> addSignature(Map<String, String> params) {
        Map<String, String> signaturedParams = new HashMap<>();
        if (params != null) {
            signaturedParams.putAll(params);
        }
        signaturedParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
        signaturedParams.put("nonce", SdkUtils.md5HexString(UUID.randomUUID().toString() + System.currentTimeMillis()));
        // 对key按字母顺序排列
        List<String> keys = new ArrayList<>(signaturedParams.keySet());
        Collections.sort(keys);
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : keys) {
            // The signed text uses the raw values, while the request carries the URL-encoded ones.
            stringBuilder.append(String.format("&%s=%s", key, signaturedParams.get(key)));
        }
        signaturedParams.put("sign", Engine.signature(stringBuilder.substring(1)));
        return signaturedParams;
    }

    /**
     * Rewrites null values to empty strings in the caller's own map, so those keys are still
     * signed and sent. For example, {x=null} goes out as x=.
     */
    private static Map<String, String> prepareParams(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    entry.setValue("");
                }
            }
        }
        return addSignature(params);
    }

    private static String sendRequest(String urlString, String method, Map<String, String> params) throws IOException {
        params = prepareParams(params);
        String paramStr = null;
        if (params != null && !params.isEmpty()) {
            paramStr = encodeParams(params);
            // Only GET appends parameters to the URL. paramStr holds at least the timestamp here,
            // because addSignature always adds it.
            if (!TextUtils.isEmpty(paramStr) && METHOD_GET.equalsIgnoreCase(method)) {
                urlString += "?" + paramStr;
            }
        }

        // 打开网络连接
        HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);

        // POST writes the encoded parameters as the body with the form content type. setDoOutput
        // must come before getOutputStream. The text is ASCII after URL encoding, so the default
        // charset of getBytes does not change it.
        if (METHOD_POST.equalsIgnoreCase(method)) {
            if (!TextUtils.isEmpty(paramStr)) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(paramStr.getBytes());
                } finally {
                    SdkUtils.closeQuietly(out);
                }
            }
        }

        // getResponseCode carries out the request. Any status other than 200, including other 2xx
        // codes, takes the failure branch.
        int resCode = connection.getResponseCode();
        if (HttpURLConnection.HTTP_OK == resCode) {
            InputStream inputStream = connection.getInputStream();
            String resData = SdkUtils.readStream(inputStream);
            SdkUtils.closeQuietly(inputStream);
            return resData;
        } else {
            InputStream err = connection.getErrorStream();
            String errorData = SdkUtils.readStream(err);
            SdkUtils.closeQuietly(err);
            // parseErrorMessage returns null when the body is missing, is not JSON, or has no
            // error key, so the logged message can read null.
            String errorMsg = parseErrorMessage(errorData);
            SdkUtils.logError(String.format("请求失败：%s", errorMsg), null);
            return "";
        }
    }

    /**
     * 解析错误信息
     */
    private static String parseErrorMessage(String errorData) {
        if (errorData != null) {
            try {
                JSONObject errJson = new JSONObject(errorData);
                return errJson.has("error") ? errJson.getString("error") : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Runs sendRequest on the AsyncTask background thread and delivers its result in onPostExecute
     * on the main thread. The callback may be null, as it is for event posts.
     */
    private static AsyncTask requestAsync(final String urlString, final String method, final Map<String, String> params,
                                          final ValueCallback<String> callback) {
        return new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... value) {
                try {
                    return sendRequest(urlString, method, params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (callback != null) {
                    callback.onReceiveValue(result);
                }
            }
        }.execute();
    }

    /**
     * 发送一个GET异步请求
     *
     * @param urlString url
     * @param params    请求参数
     * @param callback  回调函数
     * @return AsyncTask
     */
    static AsyncTask get(String urlString, Map<String, String> params, ValueCallback<String> callback) {
        return requestAsync(urlString, METHOD_GET, params, callback);
    }

    /**
     * 发送一个POST异步请求
     *
     * @param urlString url
     * @param params    请求参数
     * @param callback  回调函数
     * @return AsyncTask
     */
    static AsyncTask post(String urlString, Map<String, String> params, ValueCallback<String> callback) {
        return requestAsync(urlString, METHOD_POST, params, callback);
    }

}
