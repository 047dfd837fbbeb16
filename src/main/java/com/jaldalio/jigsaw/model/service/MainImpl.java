/*
 * Builds the spinner adapter of level names from the levelArray string resource, using Android's
 * stock spinner item and drop-down layouts.
 */
package com.jaldalio.jigsaw.model.service;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jaldalio.jigsaw.view2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面试图控制处理类.
 * 
 */
public class MainImpl implements IMain {

	/**
	 * 得到评级的 ArrayAdapter Adapter
	 * 
	 * @param context
	 *            上下文
	 */
	public ArrayAdapter<String> getLevelAdapter(Context context) {
		// Backing the adapter with an ArrayList keeps the adapter's own add and remove calls
		// usable.
		List<String> list = new ArrayList<String>();
		String[] level = context.getResources().getStringArray(R.array.levelArray);
		for (String item : level) {
			list.add(item);
		}
		ArrayAdapter<String> levelArrayAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, list);
		levelArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return levelArrayAdapter;
	}

}
