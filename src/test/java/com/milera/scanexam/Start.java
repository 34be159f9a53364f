package com.milera.scanexam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs one plugin action in the Cordova host, as the app's web part calls it:
 * mvn -B test -Dtest=Start -Dservice=IasPlugin -Daction=check -Dargs='[]' [-Dtimeout=60]
 * [-Dscreenshot=FILE.png] [-Dpress=VIEW_ID_NAME] [-Daction2=.. -Dargs2=.. -Dscreenshot2=.. -Dpress2=..]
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
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                System.out.println("started " + started.intent.getComponent().getClassName() + " "
                        + started.intent.getExtras());
                runStarted(activity, started, System.getProperty("screenshot" + suffix),
                        System.getProperty("press" + suffix), timeout);
            }
            if (handled && !host.waitForResult(timeout)) {
                System.out.println("no final result within " + timeout / 1000 + " s");
            }
        }

        // the start page starts again, as when the web part reloads it or the app is next opened
        WebView webView = (WebView) activity.getAppView().getView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, activity.getLaunchUrl(), null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page " + shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Runs the activity that a plugin started for a result, as Android would: waits for its
     * background loading, writes a picture of its window, clicks the view whose id is named press,
     * and hands its result back to the app's activity when it finishes.
     */
    private void runStarted(MainActivity activity, ShadowActivity.IntentForResult forResult, String screenshot,
            String press, long timeout) throws Exception {
        Activity started = Robolectric.buildActivity(Class.forName(forResult.intent.getComponent().getClassName())
                .asSubclass(Activity.class), forResult.intent).setup().visible().get();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + timeout;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (screenshot != null) {
            View decor = started.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(screenshot);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot " + screenshot);
        }
        if (press != null) {
            View view = started.findViewById(started.getResources().getIdentifier(press, "id", started.getPackageName()));
            if (view == null) {
                System.out.println("no view " + press);
            } else {
                view.performClick();
                System.out.println("pressed " + press);
            }
        }
        if (started.isFinishing()) {
            shadowOf(activity).receiveResult(forResult.intent, shadowOf(started).getResultCode(),
                    shadowOf(started).getResultIntent());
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
