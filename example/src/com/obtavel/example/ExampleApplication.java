/*
 * Starts ObtaVel once per process, in Application.onCreate, before any activity is created.
 */
package com.obtavel.example;

import android.app.Application;

import com.obtavel.ObtaVel;

public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // reads OBTAVEL_APPID from the manifest; the first start asks for the bind data
        ObtaVel.init(this);
    }
}
