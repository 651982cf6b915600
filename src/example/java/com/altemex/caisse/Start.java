/*
 * The start: launches MainActivity under Robolectric as Android would, sends one call to
 * "MoamHardware" through the Capacitor stand-in as the web app does, and prints the JSON that the
 * call resolved or rejected with. A Bluetooth permission request is answered by granting it, as a
 * user tapping Allow would. Run it inside the stand-in LAN (README):
 *   mvn -q test -Dtest=Start -Dcall=scanInfo -Doptions='{}'
 */
package com.altemex.caisse;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject given = new JSONObject(System.getProperty("options", "{}"));
        JSObject options = new JSObject();
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            options.put(key, given.get(key));
        }
        System.out.println(call(activity, System.getProperty("call", "scanInfo"), options).toString().replace("\\/", "/"));
    }

    /**
     * Sends one call to "MoamHardware" and keeps the main looper running until it completes,
     * granting a permission request on the way. Gives {"resolved": data} or {"rejected": data}.
     */
    static JSObject call(MainActivity activity, String method, JSObject options) throws InterruptedException {
        JSObject outcome = new JSObject();
        CountDownLatch done = new CountDownLatch(1);
        activity.sendCall("MoamHardware", method, options, (resolved, data) -> {
            outcome.put(resolved ? "resolved" : "rejected", data);
            done.countDown();
        });
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError(method + " never completed");
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return outcome;
    }
}
