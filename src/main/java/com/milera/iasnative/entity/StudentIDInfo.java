/*
 * Layout of the student ID bubble area; the defaults apply to any field missing from the server's
 * "studentID" object.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

public class StudentIDInfo {
    public int optionWidth = 20;		//选项宽度
    public int optionHeight = 10;		//选项高度
    public int blockPieceOptionSpace = 23;	//填涂组横向间隔
    public int total = 9;					//填涂项纵向间隔

    public Rect blockPiecesRect = new Rect(10, 230 , 400, 40); //填涂区域

    public Rect rect = new Rect(366, 38, 420, 280); //识别区域
    public int optionVSpace = 5; //选项间隔
}
