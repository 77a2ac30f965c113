/*
 * Forwards the launching intent's extras to ObtaVel: it asks for the bind data through both the
 * repeating and the one-time call, each answer logged with the name of its call, then registers
 * the user and sends the event.
 */
package com.obtavel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obtavel.BindData;
import com.obtavel.ObtaVel;

/**
 * Takes the extras user, event and money; its resume sends the daily launch.
 */
public class ExampleActivity extends Activity {

    static final String TAG = "ObtaVelExample";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ObtaVel.getBindData(this, logged("getBindData"));
        ObtaVel.getBindDataOnce(this, logged("getBindDataOnce"));
        ObtaVel.onRegister(this, intent.getStringExtra("user"));
        String event = intent.getStringExtra("event");
        // hasExtra is checked because getDoubleExtra returns its default 0 for a missing extra, so
        // an event without money would otherwise be sent with 0.
        if (event != null && intent.hasExtra("money")) {
            ObtaVel.onEvent(this, event, intent.getDoubleExtra("money", 0));
        } else if (event != null) {
            ObtaVel.onEvent(this, event);
        }
    }

    private static ObtaVel.Callback logged(final String call) {
        return new ObtaVel.Callback() {
            @Override
            public void onValue(BindData data) {
                Log.i(TAG, call + ": " + data);
            }
        };
    }
}
