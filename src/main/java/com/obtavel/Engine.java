/*
 * Exposes native routines from the obtavel library, which is loaded when the class initializes:
 * stored binding JSON, a track code, and request signing.
 */
package com.obtavel;

import android.content.Context;

class Engine {
    static {
        System.loadLibrary("obtavel");
    }

    // 读取本地存储的BindData数据
    // 返回 json 字符串
    static native String findLocalBindDataString(Context context);

    static native int findTrackCode(Context context);

    /**
     * http请求的签名
     */
    static native String signature(String data);
}
