/*
 * Sends a launch event through the tracker the first time any activity resumes on a given calendar
 * day. Each resume checks a preferences file named after this class for today's date string. Only
 * a mismatch records the date and calls TrackManager.sendLaunch. The other lifecycle callbacks do
 * nothing.
 */
package com.obtavel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 如果是当天第一次有activity进入前台, 则发送启动事件
 */
class ActivityLaunchTracker implements Application.ActivityLifecycleCallbacks {

    private TrackManager trackManager;

    ActivityLaunchTracker(TrackManager manager) {
        this.trackManager = manager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Compares the stored yyyyMMdd string with today's date in the device time zone. An empty or
     * older value counts as the first launch, so today's string is saved through apply and true is
     * returned. Every later call on the same day returns false.
     */
    private boolean isFirstLaunchToday(Context context) {
        // 每天只统计一次
        SharedPreferences preferences = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        String prefsKey = "__track_launch_datetime__";
        String date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        boolean exist = date.equals(preferences.getString(prefsKey, ""));
        if (!exist) {
            preferences.edit().putString(prefsKey, date).apply();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (trackManager != null && isFirstLaunchToday(activity)) {
            trackManager.sendLaunch(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
