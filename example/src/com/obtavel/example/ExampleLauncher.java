/*
 * Runs the example as a JUnit test under Robolectric: run builds the activity's intent from system
 * properties and takes the activity through setup. answerRequests then alternates between draining
 * the serial AsyncTask executor and idling the main looper, and ObtaVelTest also uses it to settle
 * requests before asserting.
 */
package com.obtavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example's host: Robolectric starts ExampleApplication and ExampleActivity, with the extras
 * given as -Duser, -Devent and -Dmoney, and runs the main looper until the requests are answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        intent.putExtra("user", System.getProperty("user"));
        intent.putExtra("event", System.getProperty("event"));
        // The money extra is added only when the property is set, so the activity's hasExtra check
        // sees it as absent; a value that is not a number makes parseDouble throw and fails the
        // run.
        if (System.getProperty("money") != null) {
            intent.putExtra("money", Double.parseDouble(System.getProperty("money")));
        }
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        answerRequests();
    }

    /**
     * Waits for the requests in flight and runs their callbacks, then the same for the requests
     * that those callbacks send.
     */
    public static void answerRequests() throws InterruptedException {
        // Three rounds cover the first requests plus two levels of requests sent from callbacks; a
        // longer chain is left unanswered.
        for (int round = 0; round < 3; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            // requests run one after another on this executor, so this runs after them
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // The await result is not checked, so after 30 seconds the looper is idled whether or
            // not the requests finished.
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
