/*
 * The constructor draws the whole page onto a white bitmap. Its canvas is shifted by MARGIN, so
 * layout coordinates count from the frame's corner. It walks the layout's topics and takes filled
 * sets in order with one question counter across all topics, so filled must follow the layout's
 * order. save then writes the bitmap as PNG, turned 180 degrees on request.
 */
package com.milera.iasnative;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws a photographed answer sheet for a stored card layout: the 800x1200 frame on a margin, the
 * QR code, the corner marker, the timing blocks, and the bubbles and boxes filled as given.
 */
public class Sheet {
    /**
     * Margin on each side: the bitmap is 880x1280 around the 800x1200 frame.
     */
    static final int MARGIN = 40;
    private final Canvas canvas;
    /**
     * One paint serves all drawing, and fill() needs its style to be FILL; the option-box code
     * switches to STROKE and back.
     */
    private final Paint black = new Paint();
    final Bitmap bitmap = Bitmap.createBitmap(800 + 2 * MARGIN, 1200 + 2 * MARGIN, Bitmap.Config.ARGB_8888);

    /**
     * @param cardnum the card number, which tells the student ID's layout
     * @param qr      the QR code's text, or null for none
     * @param filled  the filled option indexes of each choice question, then of each option-box item
     */
    public Sheet(JSONObject layout, int cardnum, String qr, String studentID, int[][] filled) throws Exception {
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
        // After this shift, (0, 0) is the frame's corner at (40, 40) in the bitmap.
        canvas.translate(MARGIN, MARGIN);
        fill(0, 0, 800, 2);
        fill(0, 1198, 800, 2);
        fill(0, 0, 2, 1200);
        fill(798, 0, 2, 1200);
        // Only the bottom-right corner gets a solid square, so a page turned 180 degrees looks
        // different from an upright one.
        fill(770, 1170, 24, 24);
        if (qr != null) {
            // The QR matrix is copied one dot at a time into the frame's top right, starting at
            // (620, 40).
            BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 150, 150);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    if (matrix.get(x, y)) {
                        fill(620 + x, 40 + y, 1, 1);
                    }
                }
            }
        }
        if (layout.has("studentID")) {
            drawStudentID(layout.getJSONObject("studentID"), cardnum, studentID);
        }
        // Index into filled; it keeps counting across topics.
        int question = 0;
        JSONArray topics = layout.getJSONArray("topic");
        for (int t = 0; t < topics.length(); t++) {
            JSONObject topic = topics.getJSONObject(t);
            int ow = topic.getInt("optionWidth");
            int oh = topic.getInt("optionHeight");
            if (topic.has("blockPiecesRect")) {
                // columns of options per question, the questions of a row side by side
                JSONObject rect = topic.getJSONObject("rect");
                // With optionCount 16 and itemCount 4, each question has 4 options.
                int perQuestion = topic.getInt("optionCount") / topic.getInt("itemCount");
                int[] xs = new int[topic.getInt("optionCount")];
                for (int c = 0; c < xs.length; c++) {
                    // With ow 20 and 4 options per question, column 5 is question 1, option 1, at
                    // x + 10 + (4 * 30 + 30) + 30 = x + 190.
                    xs[c] = rect.getInt("x") + 10 + (c / perQuestion) * (perQuestion * (ow + 10) + 30) + (c % perQuestion) * (ow + 10);
                }
                int top = blocks(topic, xs, ow, oh);
                // The first answer row starts below the timing blocks, after
                // blockPieceOptionSpace.
                int y = top + oh + topic.getInt("blockPieceOptionSpace");
                for (int q = 0; q < topic.getInt("total"); q++, question++) {
                    int row = q / topic.getInt("itemCount");
                    // Questions run left to right across a row of itemCount; first is the column
                    // of the question's first option.
                    int first = (q % topic.getInt("itemCount")) * perQuestion;
                    for (int option : filled[question]) {
                        fill(xs[first + option], y + row * (oh + topic.getInt("optionVSpace")), ow, oh);
                    }
                }
                // A block topic has no exercise list to walk.
                continue;
            }
            JSONArray exercises = topic.getJSONArray("exercise");
            for (int e = 0; e < exercises.length(); e++) {
                JSONArray items = exercises.getJSONObject(e).getJSONArray("item");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject rect = item.getJSONArray("rects").getJSONObject(0);
                    // Drawing starts 10 pixels inside the item's first rect.
                    int x = rect.getInt("x") + 10;
                    int y = rect.getInt("y") + 10;
                    if (item.getInt("type") == 1) {
                        // a box of optionsnum cells, a filled cell black
                        black.setStyle(Paint.Style.STROKE);
                        black.setStrokeWidth(2);
                        for (int c = 0; c < item.getInt("optionsnum"); c++) {
                            canvas.drawRect(x + c * ow, y, x + (c + 1) * ow, y + oh, black);
                        }
                        black.setStyle(Paint.Style.FILL);
                        // Each option-box item uses up one filled set; written items use none.
                        for (int option : filled[question++]) {
                            fill(x + option * ow, y, ow, oh);
                        }
                    } else {
                        // a written answer
                        black.setStrokeWidth(4);
                        canvas.drawLine(x + 40, y + 60, x + 300, y + 200, black);
                        canvas.drawCircle(x + 450, y + 120, 60, black);
                    }
                }
            }
        }
    }

    /** Horizontal: a column of digits 0 (top) to 9 a position; vertical: a row of 0 to 9 a position. */
    private void drawStudentID(JSONObject info, int cardnum, String studentID) throws Exception {
        JSONObject rect = info.getJSONObject("rect");
        int ow = info.getInt("optionWidth");
        int oh = info.getInt("optionHeight");
        // Below 352 there is one column per ID position (total); from 352 there are ten columns,
        // one per digit.
        int[] xs = new int[cardnum < 352 ? info.getInt("total") : 10];
        for (int c = 0; c < xs.length; c++) {
            xs[c] = rect.getInt("x") + 10 + c * (cardnum < 352 ? 2 * ow : ow + 10);
        }
        int top = blocks(info, xs, ow, oh);
        int pitch = oh + info.getInt("optionVSpace");
        // Answer rows sit above the blocks; bottom is the lowest row, a gap and one option height
        // above them.
        int bottom = top - info.getInt("blockPieceOptionSpace") - oh;
        for (int p = 0; p < studentID.length(); p++) {
            int digit = studentID.charAt(p) - '0';
            if (cardnum < 352) {
                // Digit 9 is on the bottom row, and digit 0 is nine pitches higher; a 2 in the
                // first position goes at bottom minus 7 pitches.
                fill(xs[p], bottom - (9 - digit) * pitch, ow, oh);
            } else {
                // The last position takes the bottom row: for "135790" the first digit, 1, goes in
                // column 1, five pitches up.
                fill(xs[digit], bottom - (studentID.length() - 1 - p) * pitch, ow, oh);
            }
        }
    }

    /** Draws a timing block at each x, centred in blockPiecesRect; returns their top. */
    private int blocks(JSONObject info, int[] xs, int ow, int oh) throws Exception {
        JSONObject rect = info.getJSONObject("rect");
        JSONObject region = info.getJSONObject("blockPiecesRect");
        // Centres the blocks in the region: with region y 0, height 40 and oh 20, top is rect y
        // plus 10.
        int top = rect.getInt("y") + region.getInt("y") + (region.getInt("height") - oh) / 2;
        for (int x : xs) {
            fill(x, top, ow, oh);
        }
        return top;
    }

    private void fill(int x, int y, int width, int height) {
        // drawRect's right and bottom edges are x + width and y + height, so the filled area is
        // exactly width by height.
        canvas.drawRect(x, y, x + width, y + height, black);
    }

    public File save(File file, boolean upsideDown) throws Exception {
        Bitmap out = bitmap;
        if (upsideDown) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            // Builds a new, rotated bitmap; the drawn one is left as it is.
            out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        FileOutputStream stream = new FileOutputStream(file);
        out.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        return file;
    }
}
