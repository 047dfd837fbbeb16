/*
 * Static helpers for text and images: removing whitespace, fetching a bitmap over a URL connection
 * and optionally stretching it to an exact size, and decoding a content URI or a file into a
 * reduced bitmap in two passes. The two-pass decoders first read only the image bounds.
 * computeInitialSampleSize then picks an integer reduction factor, and the image is decoded again
 * with it. DEFAULT_ROOT is a shared public setting; JigsawView builds its local picture folder
 * path from it.
 */
package com.jaldalio.jigsaw.model.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static String tag = "com.jaldalio.module.Util";

	public static String DEFAULT_ROOT = "";

	/**
	 * 过滤评论中的转行符,回车符,换页符和制表符
	 * 
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		// The \s* branch matches any whitespace run, tabs and line breaks included, so ordinary
		// spaces go too: "a b\tc\n" becomes "abc".
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(str);
		String after = m.replaceAll("");
		return after;
	}



	/**
	 * 获取网络图片
	 * 
	 * @param strUrl
	 * @return
	 */
	public static Bitmap getBitMap(String strUrl) {
		Bitmap bm = null;
		if (strUrl == null) {
			return null;
		} else {
			Log.i(tag, "url is~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~``~~~" + strUrl);
			URL url = null;
			URLConnection conn = null;
			try {
				url = new URL(strUrl);
				conn = url.openConnection();
				conn.connect();

			} catch (Exception e) {
				// A malformed URL or a failed connection is logged and gives null.
				Log.e(tag, e.getMessage(), e);
				return null;
			}
			try {
				InputStream is = conn.getInputStream();
				if (is == null)
					return null;
				// decodeStream returns null when the bytes are not a decodable image; that null is
				// logged and returned.
				bm = BitmapFactory.decodeStream(is);
				is.close();
				if(bm != null){
					Log.i(tag, "getBitMap end ~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				}else{
					Log.i(tag, "getBitMap end but the size is null~~~~~~~");
				}
			} catch (Exception e) {
				// A read or decode failure is logged, and bm is returned as it stands, which is
				// null unless decoding had already finished.
				Log.e(tag, e.getMessage(), e);
			}
		}
		return bm;
	}

	/**
	 * 获取网络图片
	 * 
	 * @param strUrl
	 * @return
	 */
	public static Bitmap getBitMap(String strUrl, int width, int hegiht) {
		Bitmap bm = null;
		if (strUrl == null) {
			return null;
		} else {
			Log.i(tag, "url is~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~``~~~" + strUrl);
			URL url = null;
			URLConnection conn = null;
			try {
				url = new URL(strUrl);
				conn = url.openConnection();
				conn.connect();

			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				return null;
			}
			try {
				InputStream is = conn.getInputStream();
				if (is == null)
					return null;
				bm = BitmapFactory.decodeStream(is);
				is.close();
				if(bm != null){
					// The bitmap is stretched to exactly width by hegiht, regardless of aspect
					// ratio and without filtering.
					bm = Bitmap.createScaledBitmap(bm, width, hegiht, false);
					Log.i(tag, "getBitMap end ~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				}else{
					Log.i(tag, "getBitMap end but the size is null~~~~~~~");
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		return bm;
	}

	public static Bitmap getBitmapByContentUri(Context context, Uri uri,
			int width, int height) throws IOException {
		ContentResolver cr = context.getContentResolver();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = cr.openInputStream(uri);
		// With inJustDecodeBounds set, only the size is read into opts. The stream is consumed, so
		// it is opened again for the real decode.
		BitmapFactory.decodeStream(in, null, opts);
		in.close();

		int inSampleSize = computeInitialSampleSize(opts.outHeight,
				opts.outWidth, width, height);

		// 第二次，截取
		BitmapFactory.Options opts1 = new BitmapFactory.Options();
		// For a 4000x3000 image and a 1000x1000 target the factor is 3; the decoder may round it
		// down to a power of two.
		opts1.inSampleSize = inSampleSize;
		in = cr.openInputStream(uri);
		Bitmap bit = BitmapFactory.decodeStream(in, null,
				opts1);
		in.close();
		return bit;
	}

	public static Bitmap getBitmapByPath(String pathName, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, opts);

		int inSampleSize = computeInitialSampleSize(opts.outHeight,
				opts.outWidth, width, height);

		// 第二次，缩放
		BitmapFactory.Options opts1 = new BitmapFactory.Options();
		opts1.inSampleSize = inSampleSize;
		Bitmap bit = BitmapFactory.decodeFile(pathName, opts1);

		return bit;
	}

	/***
	 * 根据原图与目标宽高计算出合适的采样率。
	 */
	private static int computeInitialSampleSize(int oriHeight, int oriWidth,
			int width, int height) {
		// Each ratio is truncated and raised to at least 1, and the smaller one wins, so the
		// decoded image is no smaller than the target in either dimension. For example, 1200x900
		// toward 400x400 gives rates 3 and 2, so the sample is 2 and the result is about 600x450.
		int widthRate = (int) (oriWidth / (float) width);
		if (widthRate <= 1)
			widthRate = 1;

		int heightRate = (int) (oriHeight / (float) height);
		if (heightRate <= 1)
			heightRate = 1;

		return widthRate >= heightRate ? heightRate : widthRate;
	}

}
