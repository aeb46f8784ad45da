/*
 * For each call it builds a callback id from the action and a running count, and passes the action
 * and its args to the plugin through RecordingActivity. It then lets two seconds of fake time pass
 * on the main looper and prints only the results that arrived since the previous call.
 */
package com.zenrovia.yhyh.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity under Robolectric, then the game page's JavaScript part. Each
 * action in -Dcalls ("action [json args]", separated by ';') goes to the plugin that Cordova
 * created, as cordova.exec sends it; the main looper runs, and every result and event is printed.
 * Run with mvn -B test-compile exec:exec@launch -Dcalls='...' (see README); mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        int printed = 0;
        int id = 0;
        // With no calls property the split still yields one empty call, which is sent with an
        // empty action.
        for (String call : System.getProperty("calls", "").split(";")) {
            // Splits at the first space only, so the JSON args may contain spaces.
            String[] parts = call.trim().split(" ", 2);
            // For example, if login is the second call, its callback id is login2.
            String callbackId = parts[0] + (++id);
            System.out.println("> " + callbackId + " " + call.trim());
            activity.exec(parts[0], callbackId, parts.length > 1 ? parts[1] : "[]");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            while (printed < activity.results.size()) {
                System.out.println("< " + activity.results.get(printed++));
            }
        }
    }
}
