package com.milera.plugins.photoview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milera.scanexam.MainActivity;
import com.milera.scanexam.Start;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewPluginTest {
    private Start.Host host;
    private File png;

    @Before
    public void setUp() throws Exception {
        host = new Start.Host(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A 120x80 image; the tests check these sizes on the shown bitmap.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Calls show, then starts the activity that the plugin asked for and waits until it loaded. */
    private PhotoViewActivity show(Object path, String title, boolean showDelete) throws Exception {
        assertTrue(host.exec("PhotoViewPlugin", "show", new JSONArray().put(path).put(title).put(showDelete)));
        // Robolectric records the request instead of starting the activity, and this call removes
        // the oldest recorded one.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(PhotoViewPlugin.REQUEST_CODE, started.requestCode);
        assertEquals(PhotoViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(title, started.intent.getStringExtra("title"));
        // Started by hand with the plugin's own intent, so it sees the same extras.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, started.intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        // Loading ends later, so the main looper is drained and polled for up to 10 seconds; the
        // next assert fails if loading never ends.
        while (photo.mLoading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.INVISIBLE, photo.mLoading.getVisibility());
        return photo;
    }

    /** Hands the viewer's result back to the host activity, as Android does when it finishes. */
    private String answer(PhotoViewActivity photo) throws Exception {
        assertTrue(photo.isFinishing());
        // Hands back only the result code, with no data intent.
        shadowOf(host.activity).receiveResult(new Intent(host.activity, PhotoViewActivity.class),
                shadowOf(photo).getResultCode(), null);
        return host.last().getMessage();
    }

    private View view(PhotoViewActivity photo, String name) {
        // Views are found by resource name through PhotoViewActivity.getId.
        return photo.findViewById(PhotoViewActivity.getId(photo, "id", name));
    }

    @Test
    public void showWithDeleteShowsThePhotoAndAnswersDelete() throws Exception {
        PhotoViewActivity photo = show(png.getAbsolutePath(), "第1题", true);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(photo, "iv_photo")).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
        assertEquals("第1题", ((TextView) view(photo, "photo_title")).getText().toString());
        assertEquals(View.VISIBLE, view(photo, "photo_delete").getVisibility());

        view(photo, "photo_delete").performClick();
        // The status is sent as the string "1", not as a number.
        assertEquals("{\"status\":\"1\"}", answer(photo));
    }

    @Test
    public void backAnswersZeroAndAnEmptyTitleShowsPreview() throws Exception {
        PhotoViewActivity photo = show("file://" + png.getAbsolutePath(), "", false);
        assertEquals("预览", ((TextView) view(photo, "photo_title")).getText().toString());
        assertTrue(view(photo, "photo_delete").getVisibility() != View.VISIBLE);
        view(photo, "photo_back").performClick();
        assertEquals("{\"status\":\"0\"}", answer(photo));

        photo = show(png.getAbsolutePath(), "", false);
        // The hardware back key must give the same reply as the back button.
        photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("{\"status\":\"0\"}", answer(photo));
    }

    @Test
    public void aMissingFileShowsTheHintAndHttpAndHttpsUrlsLoad() throws Exception {
        PhotoViewActivity photo = show("/no/such/photo.png", "", false);
        TextView hint = (TextView) view(photo, "photo_hint");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("加载失败", hint.getText().toString());

        // Port 0 lets the system choose a free port, which the URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] bytes = Files.readAllBytes(png.toPath());
        // Both servers use this handler; it sends the PNG with its length known in advance.
        HttpHandler photoHandler = exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream body = exchange.getResponseBody();
            body.write(bytes);
            body.close();
        };
        server.createContext("/photo.png", photoHandler);
        server.start();
        // finally stops the server even when an assert fails.
        try {
            photo = show("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png", "", false);
            assertTrue(view(photo, "photo_hint").getVisibility() != View.VISIBLE);
            assertEquals(120, ((BitmapDrawable) ((ImageView) view(photo, "iv_photo")).getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }

        // the same photo over https, from a server whose own certificate the test trusts
        File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "photo", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        // A nonzero exit means no keystore, and the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore is also the trust store, so the client trusts the server's self-signed
        // certificate.
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/photo.png", photoHandler);
        https.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection objects made after this call use the test context; the old factory is
        // kept to put back.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            photo = show("https://127.0.0.1:" + https.getAddress().getPort() + "/photo.png", "", false);
            assertTrue(view(photo, "photo_hint").getVisibility() != View.VISIBLE);
            assertEquals(120, ((BitmapDrawable) ((ImageView) view(photo, "iv_photo")).getDrawable()).getBitmap().getWidth());
        } finally {
            // Restores the default, so later tests in this JVM don't inherit the test trust.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            https.stop(0);
        }
    }
}
