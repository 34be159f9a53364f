/*
 * Holds per-option fill areas and a threshold, and reports which option indexes count as marked.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class ChoiceResult {
    public int id;
    public int minArea;
    public int[] areas;

    // 填涂面积超过minArea的选项即为选中项
    public List<Integer> getMultipleIndex() {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < areas.length; i++) {
            // The comparison is strict: with minArea 50 and areas {50, 51}, only index 1 is
            // returned.
            if (areas[i] > minArea) {
                result.add(i);
            }
        }
        return result;
    }
}
