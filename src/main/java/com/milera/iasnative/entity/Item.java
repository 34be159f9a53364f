/*
 * One answerable item; for bubble items, optionsIDs turns each marked bubble position into the
 * option ID that is reported.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class Item {
    public int id;
    public int type;
    public int optionsnum = 4;
    public String num = "0";
    public List<Integer> subjectives = new ArrayList<Integer>();
    public Rect rect;
    public List<Integer> optionsIDs = new ArrayList<Integer>();
    public List<Rect> rects = new ArrayList<Rect>();
}
