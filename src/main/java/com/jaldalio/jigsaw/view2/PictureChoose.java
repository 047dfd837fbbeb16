package com.jaldalio.jigsaw.view2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PictureChoose {

	/**
	 * Round number of a picture file name: 12 for l12.jpg, 3 for d3.jpg, -1 for a name with no
	 * number.
	 */
	public static int getNumber(String name) {
		Matcher m = Pattern.compile("\\d+").matcher(name);
		return m.find() ? Integer.parseInt(m.group()) : -1;
	}
}
