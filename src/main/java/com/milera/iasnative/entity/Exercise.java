/*
 * One exercise from the layout JSON, holding its numbered items.
 */
package com.milera.iasnative.entity;

import java.util.List;

public class Exercise {
    public int id;
    public String num = "0";
    public int type;
    public List<Item> item;
}
