/*
 * Reads marks from a photographed answer sheet. Each public recognizer binarizes a region with
 * getFinalMat, then finds anchors: printed black timing marks, or the left edge of a row of option
 * boxes. It then walks from those anchors cell by cell, counting dark pixels with
 * ImgProcess.scanColorZone. Choice sheets return per-question dark-pixel areas, student ID grids
 * return a digit string, and topic items return selected option IDs or saved image crops.
 * getFinalMat replaces the shared mMat and mBitmap on every call, so concurrent calls on one
 * instance would overwrite each other's debug image.
 */
package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.os.Environment;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Recognizer {
    /**
     * mBitmap and mMat are replaced by every getFinalMat call. The recognizers draw outlines on
     * mMat and copy it into mBitmap with matToBitmap, so after a call mBitmap shows the last
     * binarized region with its scan boxes.
     */
    public Bitmap mBitmap;
    public Mat mMat;
    public Scalar RED = new Scalar(255, 0, 0);
    public Scalar Green = new Scalar(0, 255, 0);
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    // 在定位区域内从左到右扫描，找出定位黑块的中心点
    private List<Point> getBlockPiecesCenter(int[][] gray, Rect region, int optionWidth, int optionHeight, int total) {
        // Returns at most total centres, in left-to-right order and in the coordinates of gray.
        // region uses those same coordinates, and its right and bottom edges are clamped to the
        // grid.
        List<Point> result = new ArrayList<Point>();
        int len = 0;
        int black = 0;
        Rect rect = region.clone();
        int startX = rect.x;
        int endX = rect.x + rect.width;
        int startY = rect.y;
        int endY = rect.y + rect.height;
        endX = Math.min(endX, gray[0].length);
        endY = Math.min(endY, gray.length);
        int scanMaxHeight = optionHeight + 4;
        int scanMaxWidth = optionWidth + 4;

        // A mark must cover strictly between 90% and 150% of one option's area. For optionWidth 20
        // and optionHeight 12 that means more than 216 and fewer than 360 dark pixels, and
        // filterNum is ceil(8.0) = 8.
        int maxSize = (int) (optionHeight * optionWidth * 1.5);
        int minSize = (int) (optionHeight * optionWidth * 0.9);
        int filterNum = (int) Math.ceil(optionHeight * 2.0 / 3.0);
        for (int i = startX; i < endX; i++) {
            int count = 0;
            for (int j = startY; j < endY; j++) {
                // gray is indexed row first, so j is y and i is x. The run counter resets on every
                // light pixel, so only an unbroken vertical run of filterNum dark pixels triggers
                // a flood scan.
                if (gray[j][i] == 0) {
                    count++;
                    if (count == filterNum) {
                        // The seed is a square half an option height wide, centred about half an
                        // option width right of the column where the run was found, so
                        // scanColorZone starts inside the mark rather than on its left edge.
                        Point point = new Point(optionWidth / 2 + i, j);
                        Rect startRect = new Rect(point, new Size(optionHeight / 2, optionHeight / 2));
                        startRect.x -= optionHeight / 4;
                        startRect.y -= optionHeight / 4;
                        List<Point> pointList = ImgProcess.scanColorZone(gray, black, startRect, scanMaxWidth, scanMaxHeight, 2);
                        if (pointList.size() > minSize && pointList.size() < maxSize) {
                            Point center = ImgProcess.computePointsCenter(pointList);
                            // A mark whose centre lies within a quarter option height of the
                            // region's top or bottom is rejected as cut off.
                            if ((center.y - startY) > optionHeight / 4 && (endY - center.y) > optionHeight / 4) {
                                if (len > 0) {
                                    // A second hit on the same mark is dropped, because a new
                                    // centre must lie more than one option width right of the
                                    // previous one.
                                    if ((center.x - result.get(len - 1).x) > optionWidth) {
                                        result.add(center);
                                        System.out.println("黑块" + len + "=" + result.get(len));
                                        len++;
                                        // The jump here, plus the 4 columns below and the loop's
                                        // own increment, means the next column examined is i +
                                        // optionWidth + 5.
                                        i += optionWidth;
                                    }
                                } else {
                                    result.add(center);
                                    System.out.println("黑块" + len + "=" + result.get(len));
                                    len++;
                                    i += optionWidth;
                                }
                            }
                        }
                        // Every triggered column, accepted or not, skips ahead and abandons the
                        // rest of that column, so each column yields at most one candidate.
                        i += 4;
                        break;
                    }
                } else {
                    count = 0;
                }

            }
            // Scanning stops once total marks are found, so later dark shapes in the region are
            // never considered.
            if (len == total) {
                break;
            }
        }
        return result;
    }

    /**
     * info.blockPiecesRect is read in the coordinates of the crop taken from info.rect, since the
     * scan runs on the grid getFinalMat builds from that crop. If the number of marks found
     * differs from info.optionCount, the method throws, so one mark per option column is required.
     */
    public List<ChoiceResult> recognizeChoice(Bitmap bmp, Choice info) {
        int[][] gray = getFinalMat(bmp, info.rect, 3, 25);
        List<Point> arrayPoints = getBlockPiecesCenter(gray, info.blockPiecesRect, info.optionWidth, info.optionHeight, info.optionCount);
        if (arrayPoints.size() != info.optionCount) {
            throw new RuntimeException();
        }
        // This is the distance from a mark's centre down to the first row's option centre: half a
        // mark height, the gap, and half an option height, with optionHeight used for both
        // heights. Example: optionHeight 12 and gap 8 give 6 + 8 + 6 = 20.
        int blockPieceOptionSpace = info.optionHeight / 2 + info.blockPieceOptionSpace + info.optionHeight / 2;
        Point[] centers = new Point[info.optionCount];
        for (int i = 0; i < arrayPoints.size(); i++) {
            // These centres are the same Point objects as in arrayPoints and are moved in place;
            // recognizeChoiceItem moves them further.
            centers[i] = arrayPoints.get(i);
            centers[i].y = arrayPoints.get(i).y + blockPieceOptionSpace;

        }
        return recognizeChoiceItem(gray, info, centers);
    }

    /**
     * Follows each option column down the sheet from its mark. In each row a column's centre is
     * re-measured from the dark pixels found there, so small skew is corrected as the walk
     * proceeds.
     */
    private List<ChoiceResult> recognizeChoiceItem(int[][] gray, Choice info, Point[] arrayPoints) {
        Imgproc.rectangle(mMat, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), RED, 1);
        List<ChoiceResult> results = new ArrayList<ChoiceResult>();
        int[] area = new int[info.optionCount];
        int space = info.optionHeight + info.optionVSpace;
        int black = 0;
        int num = 1;
        int total = 0;
        int i = 0, j = 0;
        // Columns are split into itemCount questions per row. Example: optionCount 20, itemCount 5
        // and total 23 give 4 options per question and lineCount = ceil(92 / 20) = 5 rows, the
        // last holding 3 questions.
        int itemOptionCount = info.optionCount / info.itemCount;
        int lineCount = (int) Math.ceil(info.total * itemOptionCount * 1.0 / info.optionCount);

        for (i = 0; i < lineCount; i++) {
            for (j = 0; j < arrayPoints.length; j++) {
                double x = arrayPoints[j].x;
                double y = arrayPoints[j].y;
                arrayPoints[j].x -= info.optionHeight / 2;
                arrayPoints[j].y -= info.optionHeight / 2;
                Rect startRect = new Rect(arrayPoints[j], new Size(info.optionHeight, info.optionHeight));
                // The search box is optionHeight square around the predicted centre, and
                // scanColorZone may widen it to optionWidth + 6 by optionHeight + 6.
                List<Point> points = ImgProcess.scanColorZone(gray, black, startRect, info.optionWidth+6, info.optionHeight+6, 3);
                arrayPoints[j] = ImgProcess.computePointsCenter(points);
                // 没有找到涂黑区域时，按原中心点下移
                if (arrayPoints[j].x == 0 || arrayPoints[j].y == 0) {
                    arrayPoints[j] = new Point(x, space + y);
                } else {
                    // A found centre becomes the new anchor, so the next row is predicted one row
                    // pitch (optionHeight + optionVSpace) below the measured position rather than
                    // the predicted one.
                    arrayPoints[j] = new Point(arrayPoints[j].x, arrayPoints[j].y + space);

                }
                area[j] = points.size();
                Imgproc.rectangle(mMat, startRect.tl(), startRect.br(), RED, 2);
                total++;
                // Once every option of the last question has been scanned the row stops early. The
                // grouping below then emits questions only up to info.total.
                if (total == info.total * itemOptionCount) {
                    break;
                }
            }
            // Each question gets the dark-pixel counts of its own itemOptionCount columns plus
            // minArea, 90% of an option box. This method does not itself pick a filled option.
            for (int k = 0; k < area.length; k += itemOptionCount) {
                ChoiceResult result = new ChoiceResult();
                result.id = num;
                result.minArea = (int) (info.optionHeight * info.optionWidth * 0.9);
                int[] areas = new int[itemOptionCount];
                for (j = 0; j < itemOptionCount; j++) {
                    areas[j] = area[k + j];
                }
                result.areas = areas;
                results.add(result);
                if (num == info.total) {
                    break;
                }
                num++;
            }
        }
        Utils.matToBitmap(mMat, mBitmap);
        return results;
    }


    /**
     * Walks every exercise and item in order. Items of type 1, 6, 7 or 8 are read as option boxes,
     * and all others are saved as image crops and reported by file URI. Every item gets an answer
     * even without rects, so an exercise is dropped only when it has no items.
     */
    public List<Result.ExerciseAnswer> recognizeTopic(Bitmap bmp, Topic info) {
        List<Result.ExerciseAnswer> exerciseAnswers = new ArrayList<Result.ExerciseAnswer>();
        // Crops for non-option items go to an ias/temp folder under external storage, which is
        // created if missing.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ias/temp/";
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        List<Exercise> exercises = info.exercise;
        for (int i = 0, size = exercises.size(); i < size; i++) {
            Exercise exercise = exercises.get(i);
            List<Item> items = exercise.item;
            Result.ExerciseAnswer answer = new Result.ExerciseAnswer(exercise.id, exercise.type, exercise.num);
            for (int j = 0, itemSize = items.size(); j < itemSize; j++) {
                Item item = items.get(j);
                Result.ItemAnswer itemAnswer = new Result.ItemAnswer(item.id, item.type, item.num);
                List<Rect> rects = item.rects;
                List<Integer> subjectives = item.subjectives;
                if (rects.size() > 0) {
                    for (int k = 0; k < rects.size(); k++) {
                        Rect rect = rects.get(k);
                        Bitmap bitmap = ImgProcess.cropBitmap(bmp, rect);
                        // 选项类题目，识别选项
                        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 8) {
                            itemAnswer.optionsnum = item.optionsnum;
                            // recognizeOption returns zero-based box indices, which are mapped
                            // through optionsIDs, so optionsIDs needs an entry for every box; an
                            // empty list throws. Indices from several rects of one item accumulate
                            // in the same option list.
                            List<Integer> index = recognizeOption(bitmap, info.optionWidth, info.optionHeight, item.optionsnum);
                            if (item.optionsIDs.size() > 0) {
                                itemAnswer.optionsIDs = item.optionsIDs;
                                for (int m = 0; m < index.size(); m++) {
                                    itemAnswer.option.add(item.optionsIDs.get(index.get(m)));
                                }
                            } else {
                                throw new RuntimeException();
                            }


                        }
                        // 其他题目截取对应的区域，保存到手机临时文件夹
                        else {
                            // 保存至sd卡
                            String name = System.currentTimeMillis() + ".png";
                            // The file name is the current time in milliseconds. The kth rect is
                            // paired with the kth entry of subjectives, so subjectives must be at
                            // least as long as rects.
                            File file = new File(savePath + name);
                            ImgProcess.saveBitmap(bitmap, file);
                            Result.SubjectiveAnswer subjectiveAnswer = new Result.SubjectiveAnswer();
                            subjectiveAnswer.answer = "file://" + file.getAbsolutePath();
                            subjectiveAnswer.subjectiveID = subjectives.get(k);
                            itemAnswer.answers.add(subjectiveAnswer);
                            System.out.println(file.getAbsolutePath());
                        }
                    }
                } else {
                    // An item with no rects is accepted only when its single rect is also null;
                    // otherwise it throws.
                    if (item.rect != null) {
                        throw new RuntimeException();
                    }
                }
                answer.items.add(itemAnswer);
            }
           if(answer.items.size()>0){
               exerciseAnswers.add(answer);
           }
        }

        return exerciseAnswers;

    }

    /**
     * Reads a horizontal ID layout: one timing mark per digit column, with ten bubbles stacked
     * above it. The bottom bubble stands for 9 and the top one for 0.
     */
    public String recognizeStudentIDH(Bitmap bmp, StudentIDInfo info) {
        int[][] gray = getFinalMat(bmp, info.rect, 3, 33);
        Imgproc.rectangle(mMat, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), RED, 1);
        List<Point> bCenters = getBlockPiecesCenter(gray, info.blockPiecesRect, info.optionWidth, info.optionHeight, info.total);
        int blockPieceOptionSpace = info.optionHeight / 2 + info.blockPieceOptionSpace + info.optionHeight / 2;
        if (bCenters.size() != info.total) {
            throw new RuntimeException();
        }
        Point[] arrayPoints = new Point[info.total];
        for (int i = 0; i < bCenters.size(); i++) {
            arrayPoints[i] = bCenters.get(i);
            // The first bubble centre lies above the mark, so the walk goes upward, with y
            // decreasing by space per bubble.
            arrayPoints[i].y = bCenters.get(i).y - blockPieceOptionSpace;
        }

        int space = info.optionHeight + info.optionVSpace;
        int black = 0;
        List<int[]> results = new ArrayList<int[]>();
        for (int i = 0; i < arrayPoints.length; i++) {
            System.out.println(arrayPoints[i]);
            // area[j] holds the dark-pixel count of the j-th bubble counted from the bottom.
            int[] area = new int[10];
            for (int j = 0; j < 10; j++) {
                Imgproc.circle(mMat, arrayPoints[i], 2, Green, 2);

                double x = arrayPoints[i].x;
                double y = arrayPoints[i].y;
                arrayPoints[i].x -= info.optionHeight / 2;
                arrayPoints[i].y -= info.optionHeight / 2;
                Rect startRect = new Rect(arrayPoints[i], new Size(info.optionHeight, info.optionHeight));
                List<Point> points = ImgProcess.scanColorZone(gray, black, startRect, info.optionWidth+6, info.optionHeight+6, 3);
                arrayPoints[i] = ImgProcess.computePointsCenter(points);
                if (arrayPoints[i].x == 0 || arrayPoints[i].y == 0) {
                    arrayPoints[i] = new Point(x, y - space);
                } else {
                    arrayPoints[i] = new Point(arrayPoints[i].x, arrayPoints[i].y - space);

                }
                area[j] = points.size();
            }
            results.add(area);
        }

        String result = "";
        for (int i = 0; i < results.size(); i++) {
            int[] areas = results.get(i);
            int max = 0;
            int num = -1;
            int minArea = (int) (info.optionHeight * info.optionWidth * 0.9);
            for (int j = 0; j < areas.length; j++) {
                System.out.println((i + 1) + ". " + areas[j]);
                // The darkest bubble above 90% of a box wins, and ties keep the lower j. Example:
                // if j = 2 has the largest qualifying count, the digit is 9 - 2 = 7. A column with
                // no bubble over minArea adds nothing, so the string can be shorter than
                // info.total.
                if (areas[j] > max && areas[j] > minArea) {
                    max = areas[j];
                    num = 9 - j;
                }
            }
            if (num >= 0) {
                result += num;
            }

            System.out.println((i + 1) + ".max = " + num);
        }
        Utils.matToBitmap(mMat, mBitmap);
        System.out.println("studentID = " + result);
        return result;
    }

    /**
     * Reads a vertical ID layout: ten timing marks, one per digit value from left to right, with
     * info.total rows of bubbles above them, one row per ID digit.
     */
    public String recognizeStudentIDV(Bitmap bmp, StudentIDInfo info) {
        int[][] gray = getFinalMat(bmp, info.rect, 3, 33);
        Imgproc.rectangle(mMat, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), RED, 1);
        List<Point> bCenters = getBlockPiecesCenter(gray, info.blockPiecesRect, info.optionWidth, info.optionHeight, 10);
        int blockPieceOptionSpace = info.optionHeight / 2 + info.blockPieceOptionSpace + info.optionHeight / 2;
        if (bCenters.size() != 10) {
            throw new RuntimeException();
        }
        Point[] arrayPoints = new Point[10];
        for (int i = 0; i < bCenters.size(); i++) {
            arrayPoints[i] = bCenters.get(i);
            arrayPoints[i].y = bCenters.get(i).y - blockPieceOptionSpace;

        }

        int space = info.optionHeight + info.optionVSpace;
        int black = 0;
        List<int[]> results = new ArrayList<int[]>();
        // Rows are scanned upward from the marks, so results holds the bottom row first.
        for (int j = 0; j < info.total; j++) {
            int[] area = new int[10];
            for (int i = 0; i < arrayPoints.length; i++) {
                System.out.println(arrayPoints[i]);
                Imgproc.circle(mMat, arrayPoints[i], 2, Green, 2);
                double x = arrayPoints[i].x;
                double y = arrayPoints[i].y;
                arrayPoints[i].x -= info.optionHeight / 2;
                arrayPoints[i].y -= info.optionHeight / 2;

                Rect startRect = new Rect(arrayPoints[i], new Size(info.optionHeight, info.optionHeight));
                List<Point> points = ImgProcess.scanColorZone(gray, black, startRect, info.optionWidth+6, info.optionHeight+6, 3);
                arrayPoints[i] = ImgProcess.computePointsCenter(points);
                if (arrayPoints[i].x == 0 || arrayPoints[i].y == 0) {
                    arrayPoints[i] = new Point(x, y - space);
                } else {
                    arrayPoints[i] = new Point(arrayPoints[i].x, arrayPoints[i].y - space);

                }
                area[i] = points.size();
            }
            results.add(area);
        }

        String result = "";
        // Reading results backward puts the top row's digit first. Example: with total 3, the
        // digits of rows 2, 1 and 0 are joined in that order.
        for (int i = results.size() - 1; i >= 0; i--) {
            int[] areas = results.get(i);
            int max = 0;
            int num = -1;
            int minArea = (int) (info.optionHeight * info.optionWidth * 0.9);
            for (int j = 0; j < areas.length; j++) {
                System.out.println((i + 1) + ". " + areas[j]);
                // Here the column index itself is the digit, so the leftmost column reads as 0.
                if (areas[j] > max && areas[j] > minArea) {
                    max = areas[j];
                    num = j;
                }
            }

            if (num >= 0) {
                result += num;
            }
            System.out.println((i + 1) + ".max = " + num);
        }
        Utils.matToBitmap(mMat, mBitmap);
        System.out.println("studentID = " + result);
        return result;
    }

    /**
     * Crops to rect (or the whole bitmap), converts to gray, blurs, and applies an adaptive
     * threshold. It returns the pixel grid, where 0 means dark. As a side effect it replaces mMat
     * and mBitmap with this image for later debug drawing.
     */
    public int[][] getFinalMat(Bitmap bmp, Rect rect, int blurSize, int blockSize) {
        Mat mat_src = new Mat();
        Bitmap resultBitmap;
        // With no rect the whole bitmap is copied. A rect must lie inside bmp, or
        // Bitmap.createBitmap throws.
        if (rect == null) {
            resultBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());

        } else {
            resultBitmap = Bitmap.createBitmap(bmp, rect.x, rect.y, rect.width, rect.height);
        }
        Utils.bitmapToMat(resultBitmap, mat_src);
        int rows = mat_src.rows();
        int cols = mat_src.cols();
        System.out.println("rows:" + rows + "--cols:" + cols);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGR2GRAY, 1);
        ImgProcess.blur(mat_src, blurSize);
        ImgProcess.adaptiveThreshold(mat_src, mat_src, blockSize);
        Bitmap bitmap;
        // The thresholded image goes into a fresh full-size bitmap when there is no rect, or back
        // into the crop otherwise. Either way it matches mat_src's size, which matToBitmap
        // requires.
        if (rect == null) {
            bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        } else {
            bitmap = resultBitmap;
        }
        Utils.matToBitmap(mat_src, bitmap);
        int[][] gray = ImgProcess.getBmpMat(bitmap);
        mMat = mat_src;
        mBitmap = bitmap;
        // The conversion back to 4 channels is done after gray was extracted, so the coloured
        // debug shapes can be drawn on mMat.
        Imgproc.cvtColor(mMat, mMat, Imgproc.COLOR_GRAY2BGRA, 4);
        return gray;
    }


    /**
     * Finds the left edge of the first option box, then reads optionNum boxes laid side by side
     * with no gap, each optionWidth wide. It returns the zero-based indices of boxes more than 60%
     * dark. Several indices can come back, and none when no edge is found.
     */
    public List<Integer> recognizeOption(Bitmap bitmap, int optionWidth, int optionHeight, int optionNum) {
        int[][] gray = getFinalMat(bitmap, null, 2, 11);
        int width = gray[0].length;
        int height = gray.length;
        Point tl = new Point();
        boolean getPoint = false;
        List<Integer> answer = new ArrayList<Integer>();
        // An edge must be at least three quarters of an option height; for optionHeight 16 that is
        // 12 pixels.
        int filterNum = (int) Math.ceil(optionHeight * 3.0 / 4.0);
        System.out.println("filterNum = " + filterNum);
        // 寻找选项框左边的竖线，得到左上角位置
        for (int i = 3; i < width; i++) {
            int count = 0;
            // The first 3 columns and 2 rows are skipped. count is not reset on light pixels, so
            // the check fires at the column's second dark pixel, not necessarily two in a row; a
            // failed check restarts the count.
            for (int j = 2; j < height; j++) {
                if (gray[j][i] == 0) {
                    count++;
                    if (count == 2) {
                        // The y of the point scanLineH returns, minus j - 2, is taken as the
                        // line's length, and the top-left corner is set at j - 2.
                        Point result = ImgProcess.scanLineH(gray, i, j);
                        if ((result.y - j + 2) >= filterNum) {
                            System.out.println(i + "," + j);
                            System.out.println("竖线找到了----" + result);
                            tl = new Point(i, j - 2);
                            getPoint = true;
                            break;
                        } else {
                            count = 0;
                        }
                    }
                } else if (((height - j) < filterNum)) {
                    break;
                }

            }
            if (getPoint) {
                break;
            }

        }
        if (getPoint) {
            // The crop is binarized again with a larger blur and block size to measure fill, which
            // again replaces mMat and mBitmap. The edge found in the first pass is reused because
            // both grids have the same size.
            gray = getFinalMat(bitmap, null, 3, 31);
            for (int i = 0; i < optionNum; i++) {
                Rect rect = new Rect((int) tl.x + i * optionWidth, (int) tl.y, optionWidth, optionHeight);
                List<Point> points = ImgProcess.scanColorZone(gray, 0, rect, optionWidth, optionHeight, 0);
                // Example: a 20 by 16 box needs more than 192 dark pixels to count as chosen.
                if (points.size() > optionWidth * optionHeight * 0.6) {
                    answer.add(i);
                }
                System.out.println("选项" + (i + 1) + "=" + points.size());
                Imgproc.rectangle(mMat, rect.tl(), rect.br(), RED, 2);
            }
        }
        Utils.matToBitmap(mMat, mBitmap);
        return answer;
    }
}
