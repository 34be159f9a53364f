/*
 * Layout of one bubble block; it adds block grid counts, spacings and areas to Topic, and the
 * defaults apply to any field the server leaves out.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class Choice extends Topic {

    public int optionCount = 16;			//填涂组数量
    public int itemCount = 4;				//填涂项数量/组
    public int blockPieceOptionSpace = 22;	//填涂组横向间隔
    public int total = 22;					//填涂项纵向间隔

    public Rect blockPiecesRect = new Rect(new Point(30, 300), new Point(780, 330)); //填涂区域

    public Rect rect = null; //识别区域
    public int optionVSpace = 10; //选项间隔
}
