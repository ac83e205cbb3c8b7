/*
 * Keeps MainActivity running under Robolectric for a set time. It stores the broker address,
 * starts the activity, then loops in 100 ms steps, idling the main looper so that work posted from
 * background threads runs. Once a second it prints the eight status TextViews on one line.
 * ShadowLog.stream sends the app's Log output to standard output alongside.
 */
package com.eldetix.mqtttousart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the app's start here (scripts/run-app.sh). Runs MainActivity in Robolectric,
 * its host, pointed through the preferences "server" at mosquitto on 127.0.0.1:1883, for
 * "run.seconds" seconds, and prints the status fields every second.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().getSharedPreferences("server", Context.MODE_PRIVATE).edit()
                .putInt(MainActivity.IP_0, 127).putInt(MainActivity.IP_1, 0).putInt(MainActivity.IP_2, 0)
                .putInt(MainActivity.IP_3, 1).putInt(MainActivity.PORT, 1883).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int[] fields = {R.id.txt_sys_state, R.id.txt_putter_state, R.id.txt_charging_state,
                R.id.txt_sensor_state, R.id.txt_motor_state, R.id.txt_charging_vol,
                R.id.txt_charging_cur, R.id.txt_cover_state};
        // run.seconds defaults to 60. The loop counts tenths of a second, so 60 gives 600 ticks
        // and 60 printed lines, at ticks 9, 19 and so on.
        long seconds = Long.getLong("run.seconds", 60);
        for (long tick = 0; tick < seconds * 10; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (tick % 10 == 9) {
                StringBuilder screen = new StringBuilder("screen:");
                for (int id : fields) {
                    screen.append(" | ").append(((TextView) controller.get().findViewById(id)).getText());
                }
                System.out.println(screen);
            }
        }
        // Runs the activity's pause, stop and destroy lifecycle before the run ends.
        controller.pause().stop().destroy();
    }
}
