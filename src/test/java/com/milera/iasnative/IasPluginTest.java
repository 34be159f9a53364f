/*
 * Runs the IasPlugin "recognize" action end to end under Robolectric and checks the JSON it
 * reports through Start.Host. Most tests draw a sheet image with Sheet from a card layout under
 * stubs/cards. They then pass its path, "ssk1" and the base URL of a local ExamServer that serves
 * the same folder. Before each call the host's results are cleared, so last() is that call's
 * answer. The server is started before and stopped after every test. Later tests call ImgProcess
 * helpers directly, after first asking the host for the plugin.
 */
package com.milera.iasnative;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.milera.iasnative.imgprocess.ImgProcess;
import com.milera.scanexam.MainActivity;
import com.milera.scanexam.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import examserver.ExamServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IasPluginTest {
    /**
     * Filled option indexes, one set per option item in reading order. They come back as option
     * IDs whose last digit is the index plus one: {0, 2} on the fifth item reads as [1211,1213].
     */
    private static final int[][] ANSWERS = {{0}, {2}, {1}, {3}, {0, 2}, {1, 2, 3}, {1, 3}};
    private HttpServer server;
    private Start.Host host;

    @Before
    public void setUp() throws Exception {
        // The real port is read back from getAddress() whenever a URL is built, so the number
        // passed here is never used in a URL.
        server = ExamServer.start(0, new File("stubs/cards"));
        // Every test shares this one host, and with it the activity the plugin runs in.
        host = new Start.Host(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        // A delay of 0 makes the server stop at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Reads the layout from the same folder the server serves, so the drawn sheet matches the
     * layout the plugin fetches.
     */
    static JSONObject layout(int cardnum) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/cards/" + cardnum + ".json").toPath()), "UTF-8"));
    }

    private File sheet(int cardnum, String qr, String studentID, boolean upsideDown) throws Exception {
        // nanoTime keeps file names distinct, because one test draws several sheets.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet" + System.nanoTime() + ".png");
        return new Sheet(layout(cardnum), cardnum, qr, studentID, ANSWERS).save(file, upsideDown);
    }

    private JSONObject recognize(JSONArray args) throws Exception {
        host.results.clear();
        // exec only starts the action; the reply arrives later, so the test waits up to 60 seconds
        // for it.
        assertTrue(host.exec("IasPlugin", "recognize", args));
        assertTrue(host.waitForResult(60000));
        // Successful and failed replies both carry a JSON message, which the callers inspect.
        return new JSONObject(host.last().getMessage());
    }

    private JSONObject recognize(File sheet) throws Exception {
        // Arguments in order: the image path, "ssk1", then the server's base URL.
        return recognize(new JSONArray().put(sheet.getAbsolutePath()).put("ssk1")
                .put("http://127.0.0.1:" + server.getAddress().getPort()));
    }

    /** The option IDs read per item, in order, then the subjective answer's file. */
    private static void assertAnswers(JSONObject result) throws Exception {
        JSONArray exercises = result.getJSONObject("exam").getJSONArray("exercises");
        String read = "";
        for (int e = 0; e < exercises.length(); e++) {
            JSONArray items = exercises.getJSONObject(e).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // JSONArray's toString gives the "[1111,1213]" form, and every item is followed by
                // a space, including the last.
                read += items.getJSONObject(i).getJSONArray("option") + " ";
            }
        }
        // The eighth item is the written answer, so it has no options.
        assertEquals("[1111] [1123] [1132] [1144] [1211,1213] [1222,1223,1224] [2112,2114] [] ", read);
        // The third exercise's second item is where Sheet drew the written answer.
        JSONObject subjective = exercises.getJSONObject(2).getJSONArray("items").getJSONObject(1)
                .getJSONArray("answers").getJSONObject(0);
        assertEquals(2121, subjective.getInt("subjectiveID"));
        File crop = new File(subjective.getString("answer").substring("file://".length()));
        assertTrue(crop.getName().endsWith(".png") && crop.length() > 0);
    }

    @Test
    public void recognizeReadsTheSheet() throws Exception {
        JSONObject result = recognize(sheet(101, "[101]", "20240817", false));
        assertEquals("20240817", result.getString("studentID"));
        assertEquals(101, result.getJSONObject("cardInfo").getInt("cardnum"));
        assertEquals(2001, result.getJSONObject("cardInfo").getInt("eid"));
        assertAnswers(result);
    }

    @Test
    public void anUpsideDownSheetGivesTheSameAnswers() throws Exception {
        // With true, save rotates the image 180 degrees, yet the same answers must come back.
        JSONObject result = recognize(sheet(101, "[101]", "20240817", true));
        assertEquals("20240817", result.getString("studentID"));
        assertAnswers(result);
    }

    @Test
    public void aCardFrom352ReadsTheStudentIDVertically() throws Exception {
        // For card numbers from 352 up, Sheet draws the ID as one row per position with ten digit
        // columns.
        JSONObject result = recognize(sheet(352, "[352]", "135790", false));
        assertEquals("135790", result.getString("studentID"));
        assertEquals(352, result.getJSONObject("cardInfo").getInt("cardnum"));
        assertEquals(2, result.getJSONObject("cardInfo").getInt("pageCount"));
    }

    private void assertStatus(int status, JSONObject result) throws Exception {
        // Every failure uses the ERROR status; only the status field in the JSON tells the
        // failures apart.
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.last().getStatus());
        assertEquals(status, result.getInt("status"));
    }

    @Test
    public void eachFailureAnswersItsStatus() throws Exception {
        // Inputs by status: no arguments, a missing file, a blank page, no QR, QR text not in
        // bracket form, an unknown card, and a QR naming a different card from the one drawn.
        assertStatus(1, recognize(new JSONArray()));
        assertStatus(2, recognize(new File("/no/such/sheet.png")));
        File blank = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        // 880x1280 is a Sheet page's size, but nothing is drawn on it.
        Bitmap white = Bitmap.createBitmap(880, 1280, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(blank);
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertStatus(3, recognize(blank));
        assertStatus(4, recognize(sheet(101, null, "20240817", false)));
        assertStatus(5, recognize(sheet(101, "hello", "20240817", false)));
        assertStatus(6, recognize(sheet(101, "[999]", "20240817", false)));
        assertStatus(7, recognize(sheet(101, "[352]", "20240817", false)));
    }

    @Test
    public void twoRecognizeCallsEachAnswerTheirOwnCaller() throws Exception {
        // Shares the activity, so both calls reach the same plugin while their replies must stay
        // apart.
        Start.Host other = new Start.Host(host.activity);
        assertTrue(host.exec("IasPlugin", "recognize", new JSONArray().put(sheet(101, "[101]", "20240817", false)
                .getAbsolutePath()).put("ssk1").put("http://127.0.0.1:" + server.getAddress().getPort())));
        // Given without a URL, this call fails on the missing file and answers well before the
        // first one.
        assertTrue(other.exec("IasPlugin", "recognize", new JSONArray().put("/no/such/sheet.png").put("ssk1")));
        assertTrue(other.waitForResult(60000));
        assertTrue(host.waitForResult(60000));
        assertEquals(2, new JSONObject(other.last().getMessage()).getInt("status"));
        assertEquals("20240817", new JSONObject(host.last().getMessage()).getString("studentID"));
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static void fill(Bitmap bitmap, int x, int y, int width, int height) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                bitmap.setPixel(i, j, Color.BLACK);
            }
        }
    }

    private static void frame(Bitmap bitmap, int x, int y, int width, int height) {
        // Each side is a 4-pixel band drawn inside the given rectangle.
        fill(bitmap, x, y, width, 4);
        fill(bitmap, x, y + height - 4, width, 4);
        fill(bitmap, x, y, 4, height);
        fill(bitmap, x + width - 4, y, 4, height);
    }

    @Test
    public void perspectiveCorrectionKeepsTheCornersInPlace() throws Exception {
        host.plugin("IasPlugin");
        // a page photographed at a strong tilt: three corners lie above the mean y
        List<Point> sorted = ImgProcess.sortFourCorners(Arrays.asList(new Point(900, 330), new Point(0, 420),
                new Point(500, 1300), new Point(300, 0)));
        // The expected order starts at the topmost point and goes clockwise.
        assertEquals(Arrays.asList(new Point(300, 0), new Point(900, 330), new Point(500, 1300), new Point(0, 420)), sorted);

        // border lines alone: marks by the top-left and bottom-left corners stay on the left
        Bitmap page = white(880, 1280);
        // The frame matches the 800x1200 target, offset by 40 on each side.
        frame(page, 40, 40, 800, 1200);
        // If the frame's corner maps to the origin, this mark lands at 20..40 on both axes, which
        // covers (30, 30).
        fill(page, 60, 60, 20, 20);
        fill(page, 60, 1200, 20, 20);
        Bitmap corrected = ImgProcess.correctionByLines(page, new Size(800, 1200));
        assertEquals(Color.BLACK, corrected.getPixel(30, 30));
        assertEquals(Color.BLACK, corrected.getPixel(30, 1170));
        // No mark was drawn near the bottom-right corner, so that point must be white; a mirrored
        // result would fail here.
        assertEquals(Color.WHITE, corrected.getPixel(770, 1170));

        // a landscape quad turns upright with its long side as the height
        Bitmap landscape = white(1000, 700);
        frame(landscape, 100, 100, 800, 400);
        // The frame is 800x400, a 2:1 ratio, so an upright result has height near twice its width.
        corrected = ImgProcess.correctionBySquare2(landscape, new Size(800, 1200));
        assertTrue(corrected.getHeight() > 1.8 * corrected.getWidth());
    }

    @Test
    public void overturnKeepsTheCallersBitmapAndNoContourGivesAnEmptyList() throws Exception {
        host.plugin("IasPlugin");
        Bitmap gray = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        // A uniform gray image comes back as the very same object, and its pixels are unchanged.
        assertTrue(ImgProcess.overturnCorrection(gray, 30) == gray);
        assertEquals(Color.GRAY, gray.getPixel(15, 15));

        MatOfPoint2f square = new MatOfPoint2f(new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10));
        // The point (20, 20) lies outside the 10x10 square, so no contour contains it.
        assertTrue(ImgProcess.findAllInsideContour(new Point(20, 20), Arrays.asList(square)).isEmpty());
    }
}
