/*
 * Straightens photographed rectangular sheets and analyses their pixels, working with Android
 * Bitmaps and OpenCV Mats. In correctionBySquare and correctionBySquare2, a bitmap becomes a gray
 * Mat and is adaptively thresholded. findFourCorners then picks a four-sided contour,
 * sortFourCorners orders its vertices, and warpPerspective maps them onto an upright output.
 * correctionByLines reaches the same warp from Hough segments: it splits them into horizontals and
 * verticals, sorts them with sortLines and intersects the outer ones with computeIntersect. For
 * pixel analysis, getFinalMat and getBmpMat build int[y][x] gray matrices, scanColorZone grows a
 * Rect over them through getIncreaseRect, and overturnCorrection combines these to decide on a
 * 180° turn. Every method is static and no state is shared between calls.
 */
package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImgProcess {

    /**
     * 横线
     */
    public static final int HORIZONTAL = 1;
    /**
     * 竖线
     */
    public static final int VERTICAL = 2;

    /**
     * 获取图像像素点矩阵灰度值
     *
     * @return int[] 灰度化之后的像素值数组
     */

    public static int[] getGrayPixels(Bitmap img) {
        //图像的宽和高
        int width = img.getWidth();
        int height = img.getHeight();
        int[] array_img = new int[width * height];
        // getPixels fills the array row by row with packed ARGB ints, using a stride of width, so
        // pixel (i, j) sits at index width * j + i.
        img.getPixels(array_img, 0, width, 0, 0, width, height);
        for (int j = 0; j < height; j++) {
            //每行
            for (int i = 0; i < width; i++) {
                //每个像素
                //取像素16进制表示	第一个字节是透明度，接着三个字节为RGB的值
                int pix = array_img[width * j + i];
                // Each shift and mask takes out one 8-bit channel. For pix 0xFF336699, red is 51,
                // green 102 and blue 153, so gray is 15.3 + 60.18 + 16.83 = 92.31, which the int
                // cast truncates to 92.
                int red = 0xFF & (pix >> 16);
                int green = 0xFF & (pix >> 8);
                int blue = 0xFF & pix;
                //分别取RGB值，然后用加权平均算法算灰度值
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                //设置新的RGB值
                array_img[width * j + i] = gray;
            }
        }
        // Each entry now holds a gray level from 0 to 255 rather than a packed colour. The array
        // read from the bitmap is reused, so no second buffer is allocated.
        return array_img;
    }

    /**
     * 将图片转换为灰度图
     *
     * @param bmpOriginal 传入的图像
     * @return 灰度化后的图像
     */
    public static Bitmap convertGreyImg(Bitmap bmpOriginal) {
        //得到图像的宽和高
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();

        //创建与原图大小一致的灰度图的所有像素点的像素矩阵
        int[] array_img = new int[width * height];

        //pixels：接受位图颜色的数组
        bmpOriginal.getPixels(array_img, 0, width, 0, 0, width, height);

        //开始转为灰度图
        for (int j = 0; j < height; j++) {
            //每行
            for (int i = 0; i < width; i++) {
                //每个像素
                //取像素16进制表示	第一个字节是透明度，接着三个字节为RGB的值
                int pix = array_img[width * j + i];
                int red = 0xFF & (pix >> 16);
                int green = 0xFF & (pix >> 8);
                int blue = 0xFF & pix;
                //分别取RGB值，然后用加权平均算法算灰度值
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                //将灰度值赋值给新的像素
                int newPix = 0;
                // The gray level is copied into all three colour bytes and alpha is set to fully
                // opaque. Gray 92 (0x5C) gives 0xFF5C5C5C.
                newPix |= (0xff << 24) | (gray << 16) | (gray << 8) | gray;
                //设置新的RGB值
                array_img[width * j + i] = newPix;
            }
        }
        // RGB_565 keeps 5, 6 and 5 bits for red, green and blue and drops alpha. The stored grays
        // are therefore quantised, and the three channels can end up slightly unequal.
        Bitmap bmpBW = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        //将图片画上去，从左上角（0，0）开始画，到（width,height）结束
        bmpBW.setPixels(array_img, 0, width, 0, 0, width, height);
        return bmpBW;
    }


    /**
     * 获取图像像素点矩阵灰度值
     *
     * @return int[][] 灰度化之后的像素矩阵
     */
    public static int[][] getBmpMat(Bitmap img) {
        //图像的宽和高
        int width = img.getWidth();
        int height = img.getHeight();
        int[] array_img = new int[width * height];
        // The matrix is indexed [row][column], that is [y][x]. scanColorZone and scanLineH read it
        // the same way, as map[y][x].
        int[][] bmp_mat = new int[height][width];
        img.getPixels(array_img, 0, width, 0, 0, width, height);

        for (int j = 0; j < height; j++) {
            //每行
            for (int i = 0; i < width; i++) {
                //每个像素
                //取像素16进制表示	第一个字节是透明度，接着三个字节为RGB的值
                int pix = array_img[width * j + i];
                int red = 0xFF & (pix >> 16);
                int green = 0xFF & (pix >> 8);
                int blue = 0xFF & pix;
                //分别取RGB值，然后用加权平均算法算灰度值
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                bmp_mat[j][i] = gray;
            }
        }

        return bmp_mat;
    }

    /**
     * 灰色化处理
     */
    public static void gray(Mat src, Mat dst, int dstCn) {
        // COLOR_BGRA2GRAY expects a 4-channel source; dstCn sets the channel count of the output.
        Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY, dstCn);
    }

    /**
     * 二值化
     */
    public static void threshold(Mat src, Mat dst, double thresh) {
        // A multi-channel source is first converted into dst, and dst then becomes the input, so
        // the thresholding below runs in place on dst.
        if (src.channels() != 1) {
            gray(src, dst, 1);
            src = dst;
        }
        // With THRESH_OTSU the cutoff is computed from the image histogram. Because the mode is
        // binary (THRESH_BINARY is 0), the output holds only 0 and 255.
        Imgproc.threshold(src, dst, 127, 255, Imgproc.THRESH_OTSU);
    }

    /**
     * 自适应阈值法
     */
    public static void adaptiveThreshold(Mat src, Mat dst) {
        // 35 is the default neighbourhood size. OpenCV requires it to be odd and greater than 1.
        adaptiveThreshold(src, dst, 35);
    }

    /**
     * 可设置blocksize 的自适应阈值法
     */
    public static void adaptiveThreshold(Mat src, Mat dst, int blockSize) {
        // Each pixel is compared with the mean of its blockSize × blockSize neighbourhood minus 8.
        // With a local mean of 120, a pixel of 113 becomes 255 and a pixel of 112 becomes 0.
        if (src.channels() != 1) {
            gray(src, dst, 1); //先灰色处理
            Imgproc.adaptiveThreshold(dst, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY,
                    blockSize, 8);
        } else {
            Imgproc.adaptiveThreshold(src, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY,
                    blockSize, 8);
        }
    }

    /**
     * 通过四个角，将Mat转换成size大小的Mat
     */
    public static Mat warpPerspective(Mat src, List<Point> corners, Size size) {
        // getPerspectiveTransform takes exactly four 2-channel float points, hence the 4×1
        // CV_32FC2 layout of both Mats.
        Mat src_mat = new Mat(4, 1, CvType.CV_32FC2);
        Mat dst_mat = new Mat(4, 1, CvType.CV_32FC2);

        // warpPerspective gives its output the source's type, so only the size of this Mat
        // matters.
        Mat resultMat = Mat.zeros(size, CvType.CV_32FC2);

        double width = size.width;
        double height = size.height;

        // corners needs at least four entries, ordered top-left, top-right, bottom-right,
        // bottom-left as produced by sortFourCorners.
        src_mat.put(0, 0, corners.get(0).x, corners.get(0).y, corners.get(1).x,
                corners.get(1).y, corners.get(2).x, corners.get(2).y,
                corners.get(3).x, corners.get(3).y);

        // When the top edge is longer than the left edge, the corners map as top-left → (width,
        // 0), top-right → (width, height), bottom-right → (0, height) and bottom-left → (0, 0).
        // This turns the content 90° clockwise, so the long side runs down the output's height.
        // Otherwise each corner maps to the same-named output corner.
        if (isHorizontal(corners)) {
            dst_mat.put(0, 0, width, 0, width, height, 0, height, 0, 0);
        } else {
            dst_mat.put(0, 0, 0, 0, width, 0, width, height, 0, height);
        }
        // M is the 3×3 homography fixed by the four point pairs, and it is then applied to every
        // source pixel.
        Mat M = Imgproc.getPerspectiveTransform(src_mat, dst_mat);
        Imgproc.warpPerspective(src, resultMat, M, resultMat.size());

        return resultMat;
    }

    /**
     * 裁剪图片
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width,
                                    int height) {

        // When the requested region is the whole bitmap, the same Bitmap object is returned and no
        // copy is made.
        if (x != 0 || y != 0 || width != bitmap.getWidth()
                || height != bitmap.getHeight()) {

            // The bound checks use x and y before they are raised. A negative x is set to 0
            // afterwards and width is kept, so x = -5 with width 10 crops columns 0 to 9.
            if (x + width > bitmap.getWidth()) {
                throw new IllegalArgumentException(
                        "x + width must be <= bitmap.width()");
            }
            if (y + height > bitmap.getHeight()) {
                throw new IllegalArgumentException(
                        "y + height must be <= bitmap.height()");
            }
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;

            return Bitmap.createBitmap(bitmap, x, y, width, height);
        }

        return bitmap;
    }

    /**
     * 裁剪图片
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {

        // A null rect or a null bitmap returns the bitmap argument unchanged, which may itself be
        // null.
        if (rect == null || bitmap == null) {
            return bitmap;
        }
        if (rect.x != 0 || rect.y != 0 || rect.width != bitmap.getWidth()
                || rect.height != bitmap.getHeight()) {

            if (rect.x + rect.width > bitmap.getWidth()) {
                throw new IllegalArgumentException(
                        "x + width must be <= bitmap.width()");
            }
            if (rect.y + rect.height > bitmap.getHeight()) {
                throw new IllegalArgumentException(
                        "y + height must be <= bitmap.height()");
            }
            int x = rect.x < 0 ? 0 : rect.x;
            int y = rect.y < 0 ? 0 : rect.y;

            return Bitmap.createBitmap(bitmap, x, y, rect.width, rect.height);
        }

        return bitmap;
    }

    /**
     * 裁剪图片
     */
    public static Mat cropBitmap(Mat src, int x, int y, int width, int height) {

        if (x != 0 || y != 0 || width != src.width()
                || height != src.height()) {

            if (x + width > src.width()) {
                throw new IllegalArgumentException(
                        "x + width must be <= src.width()");
            }
            if (y + height > src.height()) {
                throw new IllegalArgumentException(
                        "y + height must be <= src.height()");
            }
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            Rect roi = new Rect(x, y, width, height);
            // A Mat built from a ROI shares pixel data with src. Writes to the returned Mat show
            // up in src.
            return new Mat(src, roi);
        }

        return src;
    }


    /**
     * 旋转位图
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree, boolean isRecycle) {
        Bitmap bmp = null;
        // Angles that are multiples of 360, including 0 and negatives such as -360, skip the work
        // and return src itself.
        if (degree % 360 != 0) {
            int w = src.getWidth();
            int h = src.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // Filtering is on, so pixels are interpolated. At 90 or 270 degrees the output's width
            // and height swap.
            bmp = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
            // The source is recycled only when a distinct new bitmap was produced and the caller
            // asked for it; after that src must not be used.
            if (isRecycle && bmp != src) {
                src.recycle();
            }
            src = bmp;
        }
        return src;
    }

    /**
     * 计算点集合的中心(几何中心)
     */
    public static Point computePointsCenter(List<Point> points) {
        Point center = new Point(0, 0);
        if (points != null && points.size() > 0) {
            for (Point point : points) {
                center.x += point.x;
                center.y += point.y;
            }
            // The mean is rounded up with ceil. For y values 10, 11, 11, 10 the mean is 10.5,
            // which becomes 11. Null or empty input gives (0,0).
            center.x = center.x / points.size();
            center.y = center.y / points.size();

            center.x = Math.ceil(center.x);
            center.y = Math.ceil(center.y);
        }
        return center;
    }


    /**
     * 针对于边框缺失时使用的方法
     */
    public static Bitmap correctionByLines(Bitmap bitmap, Size size) {
        Mat mat_src = new Mat();
        Mat mat_des = new Mat();

        List<Line> horizontals = new ArrayList<Line>();
        List<Line> verticals = new ArrayList<Line>();
        List<Point> corners = new ArrayList<Point>();
        Mat lines = new Mat();
        Scalar RED = new Scalar(255, 0, 0);
        Utils.bitmapToMat(bitmap, mat_src);
        // bitmapToMat yields a 4-channel Mat, which is reduced to one gray channel and then
        // binarised to 0/255 with block size 35 and offset 8.
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.adaptiveThreshold(mat_src, mat_src, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 8);

        // Canny runs on the binary image with thresholds 15 and 45, a 3×3 Sobel aperture and the
        // L1 gradient norm, leaving one-pixel edges for the Hough step.
        Imgproc.Canny(mat_src, mat_des, 15, 45, 3, false);

        // Probabilistic Line Transform
        // minLineLength - int型变量,If the number of points lying on the line is less than the
        // minimum length of the line, the line will be rejected.
        // maxLineGap – Maxim允许连接不同的线段gap间隔.
        Imgproc.HoughLinesP(mat_des, lines, 1, 3.1415926 / 180, 10,
                mat_src.width() / 5, 15);

        // The edge image is widened to four channels so that coloured segments and markers can be
        // drawn on it.
        Imgproc.cvtColor(mat_des, mat_des, Imgproc.COLOR_GRAY2BGRA, 4);
        System.out.println("HoughLinesP " + lines.rows() + "," + lines.cols());
        // 进行画线
        for (int j = 0; j < lines.rows(); j++) {
            // Reads one segment per row, the layout of OpenCV 3 and later, where each row is
            // (x1, y1, x2, y2).
            double[] vec = lines.get(j, 0);
            // A segment counts as horizontal when its x-extent exceeds its y-extent. For
            // (0,0)–(100,30), |dx| = 100 > |dy| = 30, so it is horizontal. A segment at exactly
            // 45° goes to the verticals.
            double dx = vec[0] - vec[2];
            double dy = vec[1] - vec[3];
            Point start = new Point(vec[0], vec[1]);
            Point end = new Point(vec[2], vec[3]);

            Line line = new Line(start, end);

            if (Math.abs(dx) > Math.abs(dy)) {
                //横线
                horizontals.add(line);
            } else {
                verticals.add(line);
            }
            Imgproc.line(mat_des, start, end, RED, 2);
        }


        // After sorting, index 0 holds the topmost horizontal and the leftmost vertical, and the
        // last index holds the bottommost and rightmost. Their pairings give the outer frame.
        sortLines(horizontals, HORIZONTAL);
        sortLines(verticals, VERTICAL);


        Scalar YELLOW = new Scalar(255, 255, 0);

        // At least one horizontal and one vertical segment are required; an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        Imgproc.line(mat_des, horizontals.get(0).start, horizontals.get(0).end,
                YELLOW, 2);
        Imgproc.line(mat_des,
                horizontals.get(horizontals.size() - 1).start,
                horizontals.get(horizontals.size() - 1).end, YELLOW, 2);

        Imgproc.line(mat_des, verticals.get(0).start, verticals.get(0).end,
                YELLOW, 2);
        Imgproc.line(mat_des,
                verticals.get(verticals.size() - 1).start,
                verticals.get(verticals.size() - 1).end, YELLOW, 2);

        // Corners are added in the order top-left, top-right, bottom-right, bottom-left, the
        // clockwise order warpPerspective expects. computeIntersect returns null for parallel
        // lines.
        corners.add(computeIntersect(horizontals.get(0), verticals.get(0)));
        corners.add(computeIntersect(horizontals.get(0),
                verticals.get(verticals.size() - 1)));
        corners.add(computeIntersect(
                horizontals.get(horizontals.size() - 1),
                verticals.get(verticals.size() - 1)));
        corners.add(computeIntersect(verticals.get(0),
                horizontals.get(horizontals.size() - 1)));

        for (int j = 0; j < corners.size(); j++) {
            Imgproc.circle(mat_des, corners.get(j), 10, YELLOW);
        }


        // The thresholded mat_src is warped, so the returned bitmap is black and white rather than
        // the original colours.
        mat_src = warpPerspective(mat_src, corners, size);
        // matToBitmap needs the target to match the Mat's size and to be ARGB_8888 or RGB_565,
        // which is why the bitmap is created from the warped Mat's dimensions.
        Bitmap result = Bitmap.createBitmap(mat_src.width(), mat_src.height(),
                bitmap.getConfig());
        Utils.matToBitmap(mat_src, result);

        return result;
    }

    /**
     * 根据线的中心点排序(为了好求单元格切线的交点, 勉强这么用吧)
     */
    public static void sortLines(List<Line> lines, int type) {
        // The list is sorted in place in ascending order: by the center y for HORIZONTAL and by
        // the center x for VERTICAL. Any other type makes every pair compare equal, and since
        // Collections.sort is stable the order is left as it was.
        Collections.sort(lines, new Comparator<ImgProcess.Line>() {
            @Override
            public int compare(Line l1, Line l2) {
                int ret = 0;

                double v1 = 0;
                double v2 = 0;
                if (type == HORIZONTAL) {
                    v1 = l1.center.y;
                    v2 = l2.center.y;
                } else if (type == VERTICAL) {
                    v1 = l1.center.x;
                    v2 = l2.center.x;
                } else {
                    return ret;
                }
                if (v1 > v2) {
                    ret = 1;
                } else if (v1 < v2) {
                    ret = -1;
                }

                return ret;
            }
        });
    }


    /**
     * A segment between two points, holding the points themselves plus their midpoint.
     */
    public static class Line {
        Point start;
        Point end;
        /**
         * 线的中心点x,y
         */
        Point center;

        public Line(Point start, Point end) {
            this.start = start;
            this.end = end;
            // The midpoint is computed once, here. For (0,0) and (10,4) it is (5,2). Later changes
            // to start or end do not update it.
            this.center = new Point((start.x + end.x) / 2,
                    (start.y + end.y) / 2);
        }

    }

    /**
     * 去除面积较小的块区
     */
    public static List<MatOfPoint2f> wipeSmallContours(List<MatOfPoint> listcontours, int min_small, int max_small) {
        // The bounds are inclusive. Each kept contour is returned as a new float-point
        // MatOfPoint2f, in the input order.
        List<MatOfPoint2f> temp_list = new ArrayList<MatOfPoint2f>();
        for (int i = 0; i < listcontours.size(); i++) {
            MatOfPoint temp_matofpoint = listcontours.get(i);
            // wipeSmallContours uses the absolute area. filterContours uses the signed area, so
            // oriented contours with negative area always fail its range check.
            double temp_area = Math.abs(Imgproc.contourArea(temp_matofpoint));
            if (temp_area <= max_small && temp_area >= min_small) {
                MatOfPoint2f temp_matofpoint2f_contours = pointtopoint2f(temp_matofpoint);
                temp_list.add(temp_matofpoint2f_contours);
            }
        }
        return temp_list;
    }

    /**
     * 筛选符合当前范围的轮廓
     *
     * @param listcontours 所有轮廓的列表
     * @param min_small    最小面积
     * @param max_small    最大面积
     */
    public static List<MatOfPoint> filterContours(List<MatOfPoint> listcontours, int min_small, int max_small) {
        // Unlike wipeSmallContours, the same MatOfPoint objects are kept instead of converted
        // copies.
        List<MatOfPoint> temp_list = new ArrayList<MatOfPoint>();
        for (int i = 0; i < listcontours.size(); i++) {
            MatOfPoint temp_matofpoint = listcontours.get(i);
            double temp_area = Imgproc.contourArea(temp_matofpoint);
            if (temp_area <= max_small && temp_area >= min_small) {
                temp_list.add(temp_matofpoint);
            }
        }
        return temp_list;
    }

    /**
     * 根据点返回所有包含区域
     */
    public static List<MatOfPoint> findAllInsideContour(Point point, List<MatOfPoint2f> listcontours) {
        List<MatOfPoint2f> templist = new ArrayList<MatOfPoint2f>();
        List<MatOfPoint> returnlist = new ArrayList<MatOfPoint>();
        Log.i("test_tag", "x=" + point.x);
        Log.i("test_tag", "y=" + point.y);
        for (MatOfPoint2f matOfPoint2f : listcontours) {
            // With measureDist true the result is a signed distance: positive inside, negative
            // outside, zero on the edge.
            double d = Imgproc.pointPolygonTest(matOfPoint2f, point, true);
            if (d > 0) {
                Log.i("test_tag", "d>>>=" + d);
                templist.add(matOfPoint2f);
            }
        }
        // An empty list when no contour strictly contains the point. pointPolygonTest returns 0 on
        // the edge, and such contours are excluded. Of those that contain it, the smallest by area
        // is returned.
        if (templist.isEmpty()) {
            return returnlist;
        }
        double temp_area = Math.abs(Imgproc.contourArea(templist.get(0)));
        int index = 0;
        // The comparison is strict, so when two containing contours have equal area the earlier
        // one wins.
        for (int i = 0; i < templist.size(); i++) {
            double cur = Math.abs(Imgproc.contourArea(templist.get(i)));
            if (temp_area > cur) {
                temp_area = cur;
                index = i;
            }
        }
        // The MatOfPoint conversion casts each float coordinate to int, so fractional positions
        // are truncated.
        returnlist.add(new MatOfPoint(templist.get(index).toArray()));
        return returnlist;
    }

    /**
     * MatOfPoint转MatOfPoint2f
     */
    public static MatOfPoint2f pointtopoint2f(MatOfPoint matofpoint) {
        return new MatOfPoint2f(matofpoint.toArray());
    }


    public static Point computeIntersect(Line line1, Line line2) {
        Point pt = null;
        // line1
        double x1 = line1.start.x;
        double x2 = line1.end.x;
        double y1 = line1.start.y;
        double y2 = line1.end.y;

        // line2
        double x3 = line2.start.x;
        double x4 = line2.end.x;
        double y3 = line2.start.y;
        double y4 = line2.end.y;
        // d is the cross product of the two direction vectors. It is zero when the lines are
        // parallel or when either segment has zero length.
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        System.out.println("d = " + d);
        if (d != 0) {

            pt = new Point();
            // The segments are treated as infinite lines, so the point may lie beyond their
            // endpoints. For (0,0)–(10,0) and (5,-5)–(5,5), d = 100, x = 500 / 100 = 5 and y = 0,
            // giving (5,0).
            pt.x = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2)
                    * (x3 * y4 - y3 * x4))
                    / d;
            pt.y = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2)
                    * (x3 * y4 - y3 * x4))
                    / d;

            System.out.println("pt.x = " + pt.x);
            System.out.println("pt.y = " + pt.y);
        } else {
            return null;
        }
        return pt;
    }


    public static void drawLine(Mat des, Mat lines) {
        Scalar RED = new Scalar(255, 0, 0);
        // 进行画线
        for (int i = 0; i < lines.rows(); i++) {
            // Each row of lines must hold four values (x1, y1, x2, y2), the layout that
            // HoughLinesP produces.
            double[] vec = lines.get(i, 0);
            Point start = new Point(vec[0], vec[1]);
            Point end = new Point(vec[2], vec[3]);

            Imgproc.line(des, start, end, RED, 3);
        }

    }


    /**
     * 对于局部范围进行模糊化, 除图像的高频率信号
     */
    public static Bitmap blur(Bitmap bitmap, int size) {
        // The result keeps the input's size and config. matToBitmap spreads the single gray
        // channel back over all colour channels.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), bitmap.getConfig());
        Mat mat_src = new Mat();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);

        // A normalised box filter replaces each pixel with the plain mean of its size × size
        // neighbourhood; with size 3 that is the average of 9 pixels.
        Imgproc.blur(mat_src, mat_src, new Size(size, size));

        Utils.matToBitmap(mat_src, result);
        return result;
    }


    /**
     * 对于局部范围进行模糊化, 除图像的高频率信号
     */
    public static void blur(Mat src, int size) {

        // The Mat is changed in place. A multi-channel input is turned into gray first, assuming
        // BGRA channel order.
        if (src.channels() != 1) {
            gray(src, src, 1);
        }
        Imgproc.blur(src, src, new Size(size, size));
    }


    /**
     * 围绕预设坐标以颜色进行计算边界坐标
     *
     * @param minColor 以此颜色进行计算
     */
    public static List<Point> scanColorZone(int[][] map, int minColor,
                                            int maxColor, Rect rect, int maxWidth, int maxHeight) {
        // These overloads default scanWidth to 3, or pass one color as both minColor and maxColor,
        // meaning an exact match.
        return scanColorZone(map, minColor, maxColor, rect, maxWidth,
                maxHeight, 3);
    }


    /**
     * 围绕预设坐标以颜色进行计算边界坐标
     *
     * @param color 以此颜色进行计算
     */
    public static List<Point> scanColorZone(int[][] map, int color, Rect rect,
                                            int maxWidth, int maxHeight, int scanWidth) {
        return scanColorZone(map, color, color, rect, maxWidth, maxHeight,
                scanWidth);
    }

    /**
     * 围绕预设坐标以颜色进行计算边界坐标
     *
     * @param color 以此颜色进行计算
     */
    public static List<Point> scanColorZone(int[][] map, int color, Rect rect,
                                            int maxWidth, int maxHeight) {
        return scanColorZone(map, color, color, rect, maxWidth, maxHeight, 3);
    }

    /**
     * 围绕预设坐标以颜色进行计算边界坐标
     *
     * @param map      像素点矩阵
     * @param minColor 最小可取颜色
     * @param maxColor 最大可取颜色
     * @param rect      开始位置的矩形
     * @param maxWidth  区域允许的最大宽度
     * @param maxHeight 区域允许的最大高度
     * @param scanWidth 每次向外扩展的像素宽度
     * @return 颜色在范围内的所有点
     */
    public static List<Point> scanColorZone(int[][] map, int minColor,
                                            int maxColor, Rect rect, int maxWidth, int maxHeight, int scanWidth) {
        List<Point> result = new ArrayList<Point>();

        boolean isLeft = false;
        boolean isTop = false;
        boolean isRight = false;
        boolean isBottom = false;

        // map must have at least one row, and every row is assumed to be as long as the first.
        int width = map[0].length;
        int height = map.length;

        Rect addRect = new Rect();
        // Direction 0 only copies rect into addRect, clamped to the image. The later directions
        // enlarge rect itself, so the caller's Rect ends up as the grown zone.
        getIncreaseRect(rect, addRect, 0, scanWidth, width, height);
        int startX = addRect.x;
        int startY = addRect.y;
        int endX = addRect.x + addRect.width;
        int endY = addRect.y + addRect.height;


        // An in-range pixel on an edge of the starting rectangle sets the flag for that side,
        // meaning the zone may continue past it.
        for (int i = startX; i < endX; i++) {
            for (int j = startY; j < endY; j++) {

                if (map[j][i] < minColor || map[j][i] > maxColor) {
                    continue;
                }
                if (!isLeft && i == startX) {
                    isLeft = true;
                }
                if (!isTop && j == startY) {
                    isTop = true;
                }
                if (!isRight && i == (endX - 1)) {
                    isRight = true;
                }
                if (!isBottom && j == (endY - 1)) {
                    isBottom = true;
                }
                result.add(new Point(i, j));
            }
        }

        // Each pass scans only the new strip for a flagged side. A hit on the strip's outer edge
        // flags that side again, and a hit on its side edges flags the perpendicular sides. The
        // loop ends once no flag is left.
        while (isBottom || isLeft || isRight || isTop) {
            if (isTop) {
                isTop = false;

                getIncreaseRect(rect, addRect, 1, scanWidth, width, height);
                startX = addRect.x;
                startY = addRect.y;
                endX = addRect.x + addRect.width;
                endY = addRect.y + addRect.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (map[j][i] < minColor || map[j][i] > maxColor) {
                            continue;
                        }
                        if (!isLeft && i == startX) {
                            isLeft = true;
                        }
                        if (!isTop && j == startY) {
                            isTop = true;
                        }
                        if (!isRight && i == (endX - 1)) {
                            isRight = true;
                        }
                        result.add(new Point(i, j));
                    }
                }

                // 超过一定的高度则停止查询
                if (rect.height >= maxHeight) {
                    isTop = false;
                    isBottom = false;
                }
            }

            if (isBottom) {
                isBottom = false;

                getIncreaseRect(rect, addRect, 2, scanWidth, width, height);
                startX = addRect.x;
                startY = addRect.y;
                endX = addRect.x + addRect.width;
                endY = addRect.y + addRect.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (map[j][i] < minColor || map[j][i] > maxColor) {
                            continue;
                        }
                        if (!isLeft && i == startX) {
                            isLeft = true;
                        }

                        if (!isRight && i == (endX - 1)) {
                            isRight = true;
                        }
                        if (!isBottom && j == (endY - 1)) {
                            isBottom = true;
                        }
                        result.add(new Point(i, j));
                    }
                }

                // 超过一定的高度则停止查询
                if (rect.height >= maxHeight) {
                    isBottom = false;
                    isTop = false;
                }
            }

            if (isLeft) {
                isLeft = false;

                getIncreaseRect(rect, addRect, 3, scanWidth, width, height);
                startX = addRect.x;
                startY = addRect.y;
                endX = addRect.x + addRect.width;
                endY = addRect.y + addRect.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (map[j][i] < minColor || map[j][i] > maxColor) {
                            continue;
                        }
                        if (!isLeft && i == startX) {
                            isLeft = true;
                        }
                        if (!isTop && j == startY) {
                            isTop = true;
                        }
                        if (!isBottom && j == (endY - 1)) {
                            isBottom = true;
                        }
                        result.add(new Point(i, j));
                    }
                }

                // 超过一定的宽度则停止查询
                if (rect.width >= maxWidth) {
                    isLeft = false;
                    isRight = false;
                }
            }

            if (isRight) {
                isRight = false;

                getIncreaseRect(rect, addRect, 4, scanWidth, width, height);
                startX = addRect.x;
                startY = addRect.y;
                endX = addRect.x + addRect.width;
                endY = addRect.y + addRect.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (map[j][i] < minColor || map[j][i] > maxColor) {
                            continue;
                        }
                        if (!isTop && j == startY) {
                            isTop = true;
                        }
                        if (!isRight && i == (endX - 1)) {
                            isRight = true;
                        }
                        if (!isBottom && j == (endY - 1)) {
                            isBottom = true;
                        }
                        result.add(new Point(i, j));
                    }
                }

                // 超过一定的宽度则停止查询
                if (rect.width >= maxWidth) {
                    isRight = false;
                    isLeft = false;
                }
            }
        }

        return result;
    }

    /**
     * 获取指定扫描放下的矩形
     *
     * @param rect      原始矩形
     * @param addRect   返回的扫描矩形
     * @param direction 指定扫描方向, 0 : none , 1: top , 2: bottom , 3: left, 4:
     *                  right
     * @param scanWidth 扫描的矩形宽度
     * @param maxWidth  源图像的宽度(矩形不允许超过)
     * @param maxHeight 源图像的高度(矩形不允许超过)
     */
    public static void getIncreaseRect(Rect rect, Rect addRect, int direction,
                                       int scanWidth, int maxWidth, int maxHeight) {
        // rect is grown in place for directions 1–4, so callers see the enlarged rectangle
        // afterwards. Only addRect is clamped to the image; rect itself may extend past the
        // borders.
        if (direction == 0) {
            addRect.x = rect.x;
            addRect.y = rect.y;
            addRect.width = rect.width;
            addRect.height = rect.height;
        } else if (direction == 1) {// top
            addRect.x = rect.x;
            addRect.y = rect.y - scanWidth;
            addRect.height = scanWidth;
            addRect.width = rect.width;

            rect.y -= scanWidth;
            rect.height += scanWidth;
        } else if (direction == 2) {// bottom
            addRect.x = rect.x;
            addRect.y = rect.y + rect.height;

            addRect.height = scanWidth;
            addRect.width = rect.width;

            rect.height += scanWidth;
        } else if (direction == 3) {// left
            addRect.x = rect.x - scanWidth;
            addRect.y = rect.y;
            addRect.height = rect.height;
            addRect.width = scanWidth;

            rect.x -= scanWidth;
            rect.width += scanWidth;
        } else if (direction == 4) {// right
            addRect.x = rect.x + rect.width;
            addRect.y = rect.y;
            addRect.height = rect.height;
            addRect.width = scanWidth;

            rect.width += scanWidth;
        }

        // Only the strip is clamped to the image. x and y are pulled into the ranges 0 to maxWidth
        // - 1 and 0 to maxHeight - 1 before the extent is trimmed.
        addRect.x = Math.min(addRect.x, maxWidth - 1);
        addRect.x = Math.max(addRect.x, 0);
        addRect.y = Math.min(addRect.y, maxHeight - 1);
        addRect.y = Math.max(addRect.y, 0);

        // When trimmed, the strip ends at the border. For maxWidth 100 and x 98 with width 3,
        // width becomes 2, so columns 98 and 99 are scanned.
        if (addRect.x + addRect.width > maxWidth) {
            addRect.width = maxWidth - addRect.x;
        }

        if (addRect.y + addRect.height > maxHeight) {
            addRect.height = maxHeight - addRect.y;
        }

    }

    /**
     * 从当前的提取图像中左上开始扫描, 判断黑点的个数, 超过指定的比例则认为需要做翻转处理
     */
    public static Bitmap overturnCorrection(Bitmap bitmap, int range) {
        Bitmap result = bitmap;
        if (null != bitmap) {
            // range must not exceed the bitmap's width or height, or the crop throws
            // IllegalArgumentException.
            Bitmap detecting = cropBitmap(bitmap, 0, 0, range, range);
            int[][] map = getFinalMat(detecting, new Rect(0, 0, range, range));
            // With scanWidth 0 every expansion strip is empty, so only the initial range × range
            // square is counted. The counted pixels are those exactly 0, the black output of
            // getFinalMat.
            List<Point> blackPoints = scanColorZone(map, 0, new Rect(0, 0,
                    range, range), range, range, 0);
            // With range 100 the image is turned when more than 3,500 of its 10,000 pixels are
            // black.
            if (blackPoints.size() > (range * range) * 0.35) { // 黑点超过总数的35%则进行翻转
                result = rotateBitmap(bitmap, 180, true);
            }
        }

        return result;
    }

    public static int[][] getFinalMat(Bitmap bmp, Rect rect) {
        Mat mat_src = new Mat();

        Bitmap detecting;
        if (rect.x == 0 && rect.y == 0 && rect.width == bmp.getWidth()
                && rect.height == bmp.getHeight()) {
            // The whole-image case uses a mutable copy because matToBitmap writes into detecting,
            // and a sub-region from createBitmap is already a new bitmap.
            detecting = bmp.copy(bmp.getConfig(), true);
        } else {
            detecting = Bitmap.createBitmap(bmp, rect.x, rect.y, rect.width,
                    rect.height);
        }
        // The detecting Bitmap is overwritten with the binarized result. When rect covers the
        // whole bitmap, that is a copy, so the caller's own Bitmap stays as it was.
        Utils.bitmapToMat(detecting, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGR2GRAY, 1);

        // The 4×4 box blur smooths noise before the block-35 adaptive threshold, so detecting
        // holds only black and white pixels afterwards.
        blur(mat_src, 4);
        adaptiveThreshold(mat_src, mat_src);

        Utils.matToBitmap(mat_src, detecting);
        // Black pixels come back as 0 in the int[y][x] matrix that scanColorZone reads.
        return getBmpMat(detecting);
    }


    /**
     * 提取四角进行处理
     *
     * @param bitmap 当前需要纠正的bitmap
     * @param size   纠正后的图像大小
     * @return 纠正后的bitmap
     */
    public static Bitmap correctionBySquare(Bitmap bitmap, Size size) {
        System.out.println("correctionBySquare-----");
        Mat mat_src = new Mat();
        // A clone of an empty Mat is empty; adaptiveThreshold allocates it with the source's size.
        Mat mat_des = mat_src.clone();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);

        Imgproc.adaptiveThreshold(mat_src, mat_des, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 8);


        Bitmap result = null;
        List<Point> corners = findFourCorners(mat_des);

        // null is returned unless exactly four corners were found. When no contour qualifies,
        // findFourCorners returns an empty list, so the result is null.
        if (corners.size() == 4) {
            List<Point> newCorners = sortFourCorners(corners);
            // The gray mat_src is warped, not the thresholded copy, so the output keeps gray
            // levels.
            mat_src = warpPerspective(mat_src, newCorners, size);
            result = Bitmap.createBitmap(mat_src.width(), mat_src.height(),
                    bitmap.getConfig());
            Utils.matToBitmap(mat_src, result);
        }
        return result;
    }
    /**
     * 提取四角进行处理, 输出大小按四角计算
     *
     * @param bitmap 当前需要纠正的bitmap
     * @param size   纠正后的图像大小
     * @return 纠正后的bitmap
     */
    public static Bitmap correctionBySquare2(Bitmap bitmap, Size size) {
        System.out.println("correctionBySquare-----");
        Mat mat_src = new Mat();
        Mat mat_des = mat_src.clone();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);

        Imgproc.adaptiveThreshold(mat_src, mat_des, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 8);


        Bitmap result = null;
        List<Point> corners = findFourCorners(mat_des);

        if (corners.size() == 4) {
            List<Point> newCorners = sortFourCorners(corners);
            // Each output side takes the longer of the two opposite edges. With top 300, bottom
            // 305, left 200 and right 201, the size is 305 × 201.
            Size newsize = getSize(newCorners);
            // 横向时warpPerspective旋转90°, 长边应为输出的高
            if (isHorizontal(newCorners)) {
                // For that example the quad is wider than tall, so the size becomes 201 × 305 to
                // match the 90° turn that warpPerspective applies to such quads.
                newsize = new Size(newsize.height, newsize.width);
            }
            System.out.println("计算宽高 = "+newsize);
            mat_src = warpPerspective(mat_src, newCorners, newsize);
            result = Bitmap.createBitmap(mat_src.width(), mat_src.height(),
                    bitmap.getConfig());
            Utils.matToBitmap(mat_src, result);
        }
        return result;
    }
    /**
     * 根据Mat获取四个角
     *
     * @param mat_src 灰度值图像
     * @return 包含四角边界点的集合
     */
    public static List<Point> findFourCorners(Mat mat_src) {

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_TREE returns nested contours as well as outer ones, and CHAIN_APPROX_SIMPLE keeps
        // only the endpoints of straight runs.
        Imgproc.findContours(mat_src, contours, hierarchy,
                Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // 去除面积过小或过大的轮廓
        int s = mat_src.rows() * mat_src.cols();
        // For a 1000 × 800 image s is 800,000, so contours with an area between 160,000 and
        // 760,000 are kept.
        List<MatOfPoint2f> listcontours = wipeSmallContours(contours, (int) (s * 0.20), (int) (s * 0.95));
        System.out.println("contours " + contours.size());
        System.out.println("curves " + listcontours.size());

        for (MatOfPoint2f matOfPoint2f : listcontours) {
            // The tolerance is 20% of the image width (200 px for width 1000). This is coarse
            // enough to collapse a page outline to its corners, and each contour is replaced in
            // place.
            Imgproc.approxPolyDP(matOfPoint2f, matOfPoint2f, mat_src.cols() * 0.20,
                    true);
        }


        contours.clear();

        for (MatOfPoint2f matOfPoint2f : listcontours) {
            Point[] temp_array_2f = matOfPoint2f.toArray();
            // Only approximations with exactly four vertices survive; contours is reused to hold
            // them.
            if (temp_array_2f.length == 4) {
                contours.add(new MatOfPoint(temp_array_2f));
            }
        }

        // The sort is by descending area, with areas cast to int before comparing.
        Collections.sort(contours, new Comparator<MatOfPoint>() {

            @Override
            public int compare(MatOfPoint lhs, MatOfPoint rhs) {
                int lhsArea = (int) Imgproc.contourArea(lhs);
                int rhsArea = (int) Imgproc.contourArea(rhs);
                return (rhsArea - lhsArea);
            }
        });

        // If no four-sided contour exists, bestContour stays this empty MatOfPoint and an empty
        // list is returned.
        MatOfPoint bestContour = new MatOfPoint();
        MatOfPoint current = new MatOfPoint();

        // 从大到小找到第一个与下一个面积相差不超过5%的轮廓, 否则取最后一个
        for (int i = 0; i < contours.size(); i++) {
            current = contours.get(i);
            bestContour = current;
            if (i == (contours.size() - 1)) {
                break;
            }

            MatOfPoint next = contours.get(i + 1);

            int lhsArea = (int) Imgproc.contourArea(current);
            int rhsArea = (int) Imgproc.contourArea(next);

            double compare = 0.05;

            if ((lhsArea - rhsArea) <= (lhsArea * compare)) {
                break;
            }
        }


        // 只保留选中的轮廓
        contours.clear();
        contours.add(bestContour);

        // The points come in approxPolyDP order, not yet sorted. Callers pass them to
        // sortFourCorners.
        List<Point> corners = bestContour.toList();
        for (Point point : corners) {
            System.out.println(point);
        }

        return corners;
    }

    /**
     * 压缩获取bitmap
     */
    public static Bitmap decodeFile(String pathname, int pixel) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        //只保存图片大小在options
        options.inJustDecodeBounds = true;
        // In the first pass only the image bounds are read into options; no pixels are decoded.
        BitmapFactory.decodeFile(pathname, options);
        options.inJustDecodeBounds = false;
        // For a 4000 × 3000 file with pixel 1000, s1 is 4, s2 is 3 and s is 3. The decoder rounds
        // the sample size down to a power of two, 2, and yields 2000 × 1500.
        int s1 = options.outWidth / pixel;
        int s2 = options.outHeight / pixel;
        int s = Math.min(s1, s2);
        options.inSampleSize = s;
        return BitmapFactory.decodeFile(pathname, options);
    }

    /**
     * 四角排序 左上, 右上, 右下, 左下
     *
     * @param corners 初始顺序corners
     * @return 排序后的corners
     */
    public static List<Point> sortFourCorners(List<Point> corners) {
        // Corners are split into top and bottom by y: the two smallest go to the top, and of equal
        // y the earlier one does, so each half holds exactly two points even for a skewed quad.
        if (corners != null && corners.size() == 4) {
            List<Point> newCorners = new ArrayList<Point>();

            List<Point> top = new ArrayList<Point>();

            List<Point> bottom = new ArrayList<Point>();
            // 分离出上面和下面的点
            for (int i = 0; i < corners.size(); i++) {// 4 次
                Point point = corners.get(i);
                int above = 0;
                for (int j = 0; j < corners.size(); j++) {
                    Point other = corners.get(j);
                    if (other.y < point.y || (other.y == point.y && j < i)) {
                        above++;
                    }
                }
                if (above < 2) {
                    top.add(point);
                } else {
                    bottom.add(point);
                }
            }

            Point leftTop = null;
            Point leftDown = null;
            Point rightTop = null;
            Point rightDown = null;
            // Within each pair the point with the smaller x is left. When both x values are equal,
            // index 0 becomes left and index 1 right.
            if (top.get(0).x > top.get(1).x) {
                leftTop = top.get(1);

            } else {
                leftTop = top.get(0);
            }

            if (top.get(0).x > top.get(1).x) {
                rightTop = top.get(0);

            } else {
                rightTop = top.get(1);
            }

            if (bottom.get(0).x > bottom.get(1).x) {
                leftDown = bottom.get(1);

            } else {
                leftDown = bottom.get(0);
            }

            if (bottom.get(0).x > bottom.get(1).x) {
                rightDown = bottom.get(0);

            } else {
                rightDown = bottom.get(1);
            }

            newCorners.add(leftTop);
            newCorners.add(rightTop);
            newCorners.add(rightDown);
            newCorners.add(leftDown);
            return newCorners;

        } else {
            // null or any size other than four is returned as given.
            return corners;
        }
    }

    /**
     * corners是否水平数据 ,corners为四角排序好的的corners
     */
    public static boolean isHorizontal(List<Point> corners) {

        // Only corners 0, 1 and 3 are read: the top edge is compared with the left edge. For
        // (0,0), (400,0) and (0,200), 400 > 200 gives true; equal lengths give false.
        double widthT = pointDistance(corners.get(0), corners.get(1));
        double heightT = pointDistance(corners.get(0), corners.get(3));

        return widthT > heightT;
    }

    /**
     * 点与点之间的距离
     */
    public static double pointDistance(Point point1, Point point2) {

        // A null point yields distance 0 rather than an exception.
        if (point1 == null || point2 == null) {
            return 0;
        }
        return Math.sqrt(Math.pow((point1.x - point2.x), 2)
                + Math.pow((point1.y - point2.y), 2));
    }


    /**
     * 保存图片bmp, 已存在的文件先删除
     */
    public static boolean saveBitmap(Bitmap bmp, String path) {
        if (null == bmp) {
            return false;
        } else {
            File file = new File(path);
            // An existing file is deleted first, and the PNG is then written; quality 100 has no
            // effect on PNG. On an exception false is returned.
            if (file.exists()) {
                file.delete();
            }
            return saveBitmap(bmp, file);
        }
    }

    /**
     * 保存图片bmp, PNG格式
     */
    public static boolean saveBitmap(Bitmap bmp, File file) {
        if (null == bmp || null == file) {
            return false;
        } else {
            // try-with-resources closes the stream on both success and failure. true is returned
            // once the data has been written and flushed.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }


    /**
     * 获得缩放后的图片
     *
     * @param b     原图
     * @param rect  矩形区域
     * @param scale 缩放比例
     */
    public static Bitmap scaleBitmap(Bitmap b, Rect rect, float scale) {

        // 矩阵
        Matrix matrix = new Matrix();
        // The crop from rect is taken first and the scale applied to it. A 200 × 100 rect at scale
        // 0.5 gives a 100 × 50 bitmap.
        matrix.postScale(scale, scale); // 长和宽放大缩小的比例

        // 缩放后的b
        Bitmap resizeBmp = Bitmap.createBitmap(b, rect.x, rect.y, rect.width,
                rect.height, matrix, true);
        return resizeBmp;

    }


    /**
     * Follows a run of pixels valued 0 downward from (x, y). Each row may shift one column, trying
     * straight, then left, then right, and the last visited position is returned.
     */
    public static Point scanLineH(int[][] map, int x, int y) {
        int startX = x;
        int startY = y;
        int maxWidth = map[0].length;
        int maxHeight = map.length;

        int black_white_count = 0;

        for (int h = startY; h < maxHeight; h++) {
            startY = h;
            if (map[h][startX] == 0) {
                black_white_count = 0;
                continue;
            }
            if (startX - 1 > 0 && map[h][startX - 1] == 0) {
                startX -= 1;
                black_white_count = 0;
                continue;
            }

            if (startX + 1 < maxWidth && map[h][startX + 1] == 0) {
                startX += 1;
                black_white_count = 0;
                continue;
            }
            // Misses are counted in a row; the second consecutive row without a 0 ends the walk.
            // For zeros at x = 5 from y = 10 to 20, rows 21 and 22 miss, giving (5, 22). Reaching
            // the bottom returns y = maxHeight - 1.
            black_white_count += 1;
            if (black_white_count > 1) {
                break;
            }

        }

        return new Point(startX, startY);
    }

    public static Size getSize(List<Point> points) {
        // 四角顺序为 左上, 右上, 右下, 左下
        Point tl = points.get(0), br = points.get(2);
        double maxWidth, maxHeight;
        // 计算图像的宽度
        Point tr = points.get(1);
        Point bl = points.get(3);
        // Width is the longer of the top and bottom edges. For top 300 and bottom 310 it is 310.
        double widthA = pointDistance(tr, tl);
        double widthB = pointDistance(br, bl);
        maxWidth = Math.max(widthA, widthB);

        // top-right and bottom-right
        double heightA = pointDistance(tr, br);
        // top-left and bottom-left
        double heightB = pointDistance(tl, bl);
        // Height is likewise the longer of the right and left edges, so a slanted quad is never
        // squeezed smaller than its longest side.
        maxHeight = Math.max(heightA, heightB);
        return new Size(maxWidth, maxHeight);
    }


}
