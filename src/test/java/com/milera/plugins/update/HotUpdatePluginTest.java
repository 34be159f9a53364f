package com.milera.plugins.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.milera.scanexam.MainActivity;
import com.milera.scanexam.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {
    /**
     * The bundled start page; pageStarted fires it and reads back what the web view loaded.
     */
    private static final String START_PAGE = "file:///android_asset/www/index.html";
    private Start.Host host;
    private Context context;

    @Before
    public void setUp() {
        host = new Start.Host(Robolectric.buildActivity(MainActivity.class).setup().get());
        context = host.activity.getApplicationContext();
    }

    /**
     * Each archive starts with a "www/" folder entry; every file holds "<p>name</p>", and deeper
     * folders get no entry of their own.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("www/"));
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(("<p>" + name + "</p>").getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private String run(String action, JSONArray args) throws Exception {
        // Cleared so results hold only this call's progress messages and its final answer.
        host.results.clear();
        assertTrue(host.exec("HotUpdatePlugin", action, args));
        assertTrue(host.waitForResult(20000));
        return host.last().getStrMessage();
    }

    /** Waits for what the plugin removes with rm, which runs beside it. */
    private static boolean gone(File file) throws InterruptedException {
        // Polls up to 500 times 10 ms, about five seconds, since removal happens beside the
        // plugin's answer.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        return !file.exists();
    }

    private String extract(String version, byte[] zip) throws Exception {
        File www = context.getFileStreamPath("www.zip");
        Files.write(www.toPath(), zip);
        String answer = run("extract", new JSONArray().put(version));
        assertTrue(gone(www));
        return answer;
    }

    private String pageStarted() {
        WebView webView = (WebView) host.activity.getAppView().getView();
        // Plays the start of the bundled page through the web view's client, then drains the main
        // looper so a redirect can be loaded.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, START_PAGE, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void downloadSavesTheZipWithProgress() throws Exception {
        final byte[] zip = zip("www/index.html");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/www.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream body = exchange.getResponseBody();
            body.write(zip);
            body.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/www.zip";
            assertEquals("true", run("download", new JSONArray().put(url)));
            JSONObject progress = new JSONObject(host.results.get(0).getMessage());
            // Progress messages keep the callback alive so more can follow.
            assertTrue(host.results.get(0).getKeepCallback());
            assertEquals(zip.length, progress.getInt("total"));
            // The next-to-last result is the final progress, with every byte loaded; the last is
            // the "true" answer.
            assertEquals(zip.length, new JSONObject(host.results.get(host.results.size() - 2).getMessage()).getInt("loaded"));
            assertEquals("Server returned HTTP 404 Not Found", run("download", new JSONArray().put(url.replace("www.zip", "missing.zip"))));
            assertEquals(PluginResult.Status.ERROR.ordinal(), host.last().getStatus());
        } finally {
            server.stop(0);
        }
        // The 404 attempt left the earlier download in place.
        assertArrayEquals(zip, Files.readAllBytes(context.getFileStreamPath("www.zip").toPath()));

        int port;
        // Closing the socket frees the port, so the later request finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("Something failed with the download...",
                run("download", new JSONArray().put("http://127.0.0.1:" + port + "/www.zip")));
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.last().getStatus());
    }

    @Test
    public void extractUnzipsTheVersionAndTheStartPageGoesToIt() throws Exception {
        assertEquals("done", extract("v1", zip("www/index.html", "www/app.js")));
        // The archive has three entries, counting the www/ folder, so the third result reports 3
        // of 3 and the fourth is "done".
        assertEquals(4, host.results.size());
        JSONObject progress = new JSONObject(host.results.get(2).getMessage());
        assertEquals(3, progress.getInt("loaded"));
        assertEquals(3, progress.getInt("total"));
        File dir = context.getDir("v1", Context.MODE_PRIVATE);
        assertTrue(new File(dir, "www/app.js").exists());
        // toURI() of a folder ends with a slash, so the page path is just appended.
        assertEquals(dir.toURI() + "www/index.html", pageStarted());

        assertEquals("done", run("extract", new JSONArray().put("v1")));
        assertEquals("www/index.html not found", extract("v2", zip("www/other.html")));
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.last().getStatus());

        // a file two folders deep, with no entries for the folders
        assertEquals("done", extract("v3", zip("www/index.html", "www/js/lib/app.js")));
        File v3 = context.getDir("v3", Context.MODE_PRIVATE);
        assertTrue(new File(v3, "www/js/lib/app.js").exists());

        // a damaged archive answers an error, and the start page stays on the last good version
        byte[] damaged = zip("www/index.html", "www/app.js");
        // ISO-8859-1 maps each byte to one char, so the string index is a byte index. This flips a
        // byte just past the first "www/app.js" name, damaging that entry's data.
        damaged[new String(damaged, "ISO-8859-1").indexOf("www/app.js") + "www/app.js".length() + 1] ^= 0x55;
        // Written directly rather than through extract(), which also expects the archive to be
        // removed.
        Files.write(context.getFileStreamPath("www.zip").toPath(), damaged);
        assertEquals("Something failed with the extract...", run("extract", new JSONArray().put("v4")));
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.last().getStatus());
        assertEquals(v3.toURI() + "www/index.html", pageStarted());

        // a new app version clears all versions at start
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Installing the package with a new versionName makes a fresh MainActivity find a
        // different app version.
        info.versionName = "2.0.0";
        shadowOf(context.getPackageManager()).installPackage(info);
        host = new Start.Host(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(gone(dir));
        assertEquals(START_PAGE, pageStarted());
    }

    @Test
    public void cleanupRemovesTheOldestVersions() throws Exception {
        File[] dirs = new File[8];
        // dirs[0] stays empty, so each index matches its version number.
        for (int i = 1; i <= 7; i++) {
            // getDir creates the folder now, so the test holds a handle for the pruning check.
            dirs[i] = context.getDir("v" + i, Context.MODE_PRIVATE);
            assertEquals("done", extract("v" + i, zip("www/index.html")));
        }
        // After seven extracts, only the first version is gone and the six newest remain.
        assertTrue(gone(dirs[1]));
        for (int i = 2; i <= 7; i++) {
            assertTrue(new File(dirs[i], "www/index.html").exists());
        }
    }
}
