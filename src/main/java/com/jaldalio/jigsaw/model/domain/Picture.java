package com.jaldalio.jigsaw.model.domain;

import android.graphics.Bitmap;

public class Picture {
	public int value;// 下标值

	/**
	 * Index of this cell in the solved layout.
	 */
	public int oValue;

	public Bitmap bitamp;// 切图

	public int x;// 显示坐标x

	public int y;// 显示坐标y

	public int ox;// 初始值坐标x

	public int oy;// 初始值坐标y
}
