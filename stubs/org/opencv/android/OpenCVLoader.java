/*
 * Stand-in for org.opencv.android.OpenCVLoader, the Android-only part of OpenCV's SDK. On a JVM
 * the native library is the one the build copies as libopencv_java.so onto java.library.path.
 */
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (UnsatisfiedLinkError e) {
            System.out.println("opencv_java: " + e.getMessage());
            return false;
        }
    }
}
