/*
 * Supplies the ArrayAdapter of level names built from a Context.
 */
package com.jaldalio.jigsaw.model.service;

import android.content.Context;
import android.widget.ArrayAdapter;

public interface IMain{

    public ArrayAdapter<String> getLevelAdapter(Context context);
}
