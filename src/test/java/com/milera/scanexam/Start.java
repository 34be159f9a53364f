package com.milera.scanexam;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs one plugin action in the Cordova host, as the app's web part calls it:
 * mvn -B test -Dtest=Start -Dservice=IasPlugin -Daction=check -Dargs='[]' [-Dtimeout=60]
 * [-Daction2=.. -Dargs2=..]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String service = System.getProperty("service", "IasPlugin");
        long timeout = Long.parseLong(System.getProperty("timeout", "60")) * 1000;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host host = new Host(activity);
        // action, args, then action2, args2 and so on, one after the other in the same app
        for (int i = 1; i == 1 || System.getProperty("action" + i) != null; i++) {
            String suffix = i == 1 ? "" : String.valueOf(i);
            String action = System.getProperty("action" + suffix, "check");
            JSONArray args = new JSONArray(System.getProperty("args" + suffix, "[]"));
            host.results.clear();
            boolean handled = host.exec(service, action, args);
            System.out.println(service + " " + action + (handled ? " handled" : " not handled"));
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started.getComponent().getClassName() + " " + started.getExtras());
            }
            if (handled && !host.waitForResult(timeout)) {
                System.out.println("no final result within " + timeout / 1000 + " s");
            }
        }
    }

    /**
     * Calls plugins as Cordova's exec does, with a CallbackContext that records and prints each
     * PluginResult, and idles the main looper while waiting for them.
     */
    public static class Host {
        public final MainActivity activity;
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        public Host(MainActivity activity) {
            this.activity = activity;
        }

        public CordovaPlugin plugin(String service) {
            return activity.getAppView().getPluginManager().getPlugin(service);
        }

        public boolean exec(String service, String action, JSONArray args) throws Exception {
            CallbackContext callbackContext = new CallbackContext(service + action, activity.getAppView()) {
                @Override
                public void sendPluginResult(PluginResult pluginResult) {
                    System.out.println("PluginResult status=" + pluginResult.getStatus() + " message="
                            + pluginResult.getMessage() + " keepCallback=" + pluginResult.getKeepCallback());
                    synchronized (results) {
                        results.add(pluginResult);
                    }
                }
            };
            return plugin(service).execute(action, args, callbackContext);
        }

        /** Idles the main looper until a result that keeps no callback arrives. */
        public boolean waitForResult(long timeout) throws InterruptedException {
            long end = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                PluginResult last = last();
                if (last != null && !last.getKeepCallback()) {
                    return true;
                }
                Thread.sleep(10);
            }
            return false;
        }

        public PluginResult last() {
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }
    }
}
