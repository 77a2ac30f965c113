/*
 * Collects helper routines for hashing, manifest and package lookups, device identity, one-time
 * flags, stream reading and logging. Most state lives in the preferences file named by
 * SdkConstants.PREFS_NAME: the binding fields, the first-start flag and the once-only bind-data
 * flag. The device id has its own file. The two flag helpers read and set in one call, so only
 * their first call after install returns true.
 */
package com.obtavel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;

class SdkUtils {

    private static final String LOG_TAG = "ObtaVel";

    // 判断当前进程是否是主进程
    static boolean isMainProcess(Context context) {
        // Looks up this pid among the running processes and compares its name with the package
        // name. A process named package:remote gives false, and so does a missing service, a
        // missing list or an unmatched pid.
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            if (processInfos != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    if (pid == processInfo.pid) {
                        return context.getPackageName().equals(processInfo.processName);
                    }
                }
            }
        }
        return false;
    }

    static boolean isBlank(CharSequence cs) {
        // Null or whitespace-only text such as " \t" counts as blank.
        return cs == null || cs.toString().trim().length() == 0;
    }

    /**
     * 得到HEX数据
     */
    static String sha1Hex(byte[] value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(value);
            byte[] m = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte bm : m) {
                // Masking with 0xFF turns a negative byte into 0–255, and single-digit results get
                // a leading zero. For example, 0x05 becomes 05 and 0xF0 becomes f0, so a digest
                // always gives 40 hex characters.
                String h = Integer.toHexString(0xFF & bm);
                if (h.length() < 2)
                    sb.append(0);
                sb.append(h);
            }
            return sb.toString();//转为HEX字符串
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as an unavailable algorithm, returns an empty string rather than null.
        return "";
    }

    static String sha1HexString(String value) {
        try {
            return sha1Hex(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    static String md5HexString(String toCrypt) {
        try {
            return md5Hex(toCrypt.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Unlike sha1HexString, this returns null on failure.
        return null;
    }

    static String md5Hex(byte[] toCrypt) {
        final char DIGITS[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(toCrypt);
            byte[] bytes = md5.digest();
            final char[] ds = new char[32];
            for (int i = 0, j = 0; i < 16; i++) {
                byte k = bytes[i];
                // k >>> 4 first widens the byte with sign extension, and & 0xf then keeps only the
                // high nibble. For example, (byte)0xAB yields 0xA then 0xB, written as "ab".
                ds[j++] = DIGITS[k >>> 4 & 0xf]; // 高位
                ds[j++] = DIGITS[k & 0xf]; // 低位
            }
            return new String(ds);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ====================================== 以下为sdk内部依赖的方法 ===============================

    // 从AndroidManifest中读取appId
    static String readAppId(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is needed for metaData to be filled. Null is returned when there is no
            // meta-data, no OBTAVEL_APPID entry, or the package lookup fails.
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = info.metaData;
            if (metadata == null) {
                return null;
            }
            return metadata.getString(SdkConstants.APP_ID_META_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            logError("getAppId", e);
            return null;
        }
    }


    // 存取 绑定数据
    static void saveBindData(Context context, BindData data) {
        // Each field is stored under KEY_BIND_DATA plus the field name. apply updates memory at
        // once and writes to disk later. A null field passed to putString removes that key, and
        // loadBindData then reads it back as null.
        getPrefs(context).edit().
                putString(SdkConstants.KEY_BIND_DATA + "appId", data.appId).
                putString(SdkConstants.KEY_BIND_DATA + "channelId", data.channelId).
                putString(SdkConstants.KEY_BIND_DATA + "data", data.data).
                apply();
    }

    static BindData loadBindData(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String appId = prefs.getString(SdkConstants.KEY_BIND_DATA + "appId", null);
        String channelId = prefs.getString(SdkConstants.KEY_BIND_DATA + "channelId", null);
        String data = prefs.getString(SdkConstants.KEY_BIND_DATA + "data", null);

        // A stored appId alone is not enough: with channelId and data both empty this returns
        // null. BindData.fromJson, by contrast, accepts a non-empty appId on its own.
        if (TextUtils.isEmpty(channelId) && TextUtils.isEmpty(data)) {
            return null;
        }
        return new BindData(appId, channelId, data);
    }

    // 读取应用的签名hash
    static String getSignatureHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                // Hashes only the first signing certificate into SHA-1 hex. Returns null when
                // there is none or the lookup fails.
                return sha1Hex(packageInfo.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 获取应用版本名称
    static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns an empty string, not null, when the package cannot be found.
        return "";
    }

    // 判断是否是第一次启动
    static boolean isFirstStart(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Only the key's presence matters; the stored false is never read. The first call writes
        // it and returns true, and every later call returns false until app data is cleared.
        if (!prefs.contains(SdkConstants.KEY_FIRST_START)) {
            prefs.edit().putBoolean(SdkConstants.KEY_FIRST_START, false).apply();
            return true;
        }
        return false;
    }

    // 判断图标启动的activity
    static boolean isLauncherActivity(Activity activity) {
        String packageName = activity.getPackageName();
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            ComponentName componentName = launchIntent.getComponent();
            // True only when this activity's class is the component named by the package's launch
            // intent. A missing intent or component gives false.
            return componentName != null && activity.getClass().getName().equals(componentName.getClassName());
        }
        return false;
    }

    // 是否要获取一次绑定数据
    static boolean shouldCallBindDataOnce(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Same read-and-set pattern as isFirstStart but with its own key, so the two flags are
        // used up independently.
        if (!prefs.contains(SdkConstants.KEY_CALL_BIND_DATA_ONCE)) {
            prefs.edit().putBoolean(SdkConstants.KEY_CALL_BIND_DATA_ONCE, false).apply();
            return true;
        }
        return false;
    }

    // 获取本地ip地址
    static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> infos = NetworkInterface.getNetworkInterfaces();
                 infos != null && infos.hasMoreElements(); ) {
                NetworkInterface niFace = infos.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = niFace.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in interface enumeration order.
                    // Returns null when there is none or the lookup fails.
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return 根据手机的相关属性生成的一个uuid, 并持久化存储
     */
    static String getDeviceId(Context context) {
        String prefsName = "__track_device_uuid__";
        String deviceIdKey = prefsName + "key";
        // Uses its own preferences file rather than PREFS_NAME, so the SDK's other keys do not
        // affect it.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(deviceIdKey, null);
        // no id: generate and store
        if (TextUtils.isEmpty(deviceId)) {
            try {
                // The id is the SHA-1 hex of the build fingerprint, ANDROID_ID and serial joined
                // together. It is computed once and then reused from storage. If this throws,
                // nothing is stored and the value read above, null or empty, is returned.
                final String rawDeviceId = Build.FINGERPRINT + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
                deviceId = sha1HexString(rawDeviceId);
                // 持久化存储
                prefs.edit().putString(deviceIdKey, deviceId).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 读取inputStream的内容为字符串
    static String readStream(InputStream inputStream) {
        // A null stream, which getErrorStream can return, gives null. Bytes are decoded with the
        // platform default charset, and the caller still closes the input stream.
        if (inputStream == null) return null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024 * 10];
            int len;
            while ((len = inputStream.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            return bos.toString();

        } catch (IOException e) {
            logError("stream2String", e);
        } finally {
            closeQuietly(bos);
        }
        return null;
    }

    /**
     * Closes each non-null argument and logs any IOException instead of throwing it, so one
     * failure does not stop the rest.
     */
    static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                logError("closeStream", e);
            }
        }
    }

    // 日志输出
    static void logInfo(String... msg) {
        // Joins the arguments with single spaces, so logInfo("a", "b") logs "a b".
        Log.i(LOG_TAG, TextUtils.join(" ", msg));
    }

    // 错误日志输出
    static void logError(String msg, Throwable e) {
        Log.e(LOG_TAG, msg, e);
    }

    static void logDeviceInfo() {
        logInfo("BOARD:", Build.BOARD, "BOOTLOADER:", Build.BOOTLOADER, "BRAND:", Build.BRAND, "DEVICE:", Build.DEVICE,
                "DISPLAY:", Build.DISPLAY, "FINGERPRINT:", Build.FINGERPRINT, "HARDWARE:", Build.HARDWARE, "HOST:", Build.HOST,
                "ID:", Build.ID, "MANUFACTURER:", Build.MANUFACTURER, "MODEL:", Build.MODEL, "PRODUCT:", Build.PRODUCT,
                "TAGS:", Build.TAGS, "TYPE:", Build.TYPE, "USER:", Build.USER, "SERIAL:", Build.SERIAL);
    }


}
