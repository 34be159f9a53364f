/*
 * Base layout region: a type, its exercises and the bubble size.
 */
package com.milera.iasnative.entity;

import java.util.List;

public class Topic {
    public int type;
    public List<Exercise> exercise;
    public int optionWidth = 25;
    public int optionHeight = 20;
}
