/*
 * Stand-in for org.opencv.android.Utils, the Android-only part of OpenCV's SDK: its JNI code
 * can't run on a JVM. It moves pixels between Bitmap and Mat the same way, in RGBA byte order.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** An ARGB_8888 Bitmap into an RGBA CV_8UC4 Mat of its size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
        }
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);
        bmp.copyPixelsToBuffer(buffer);
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, buffer.array());
    }

    /** A 1-, 3- or 4-channel 8-bit Mat into the given ARGB_8888 Bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            rgba = mat;
        }
        byte[] data = new byte[(int) (rgba.total() * 4)];
        rgba.get(0, 0, data);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }
}
