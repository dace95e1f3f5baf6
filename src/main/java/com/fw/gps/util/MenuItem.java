/*
 * Groups an icon resource, a text resource and a click listener for one menu cell.
 */
package com.fw.gps.util;

import android.view.View.OnClickListener;

/** One cell of Home's menu; textRes 0 is a blank spacer. */
public class MenuItem {
	public int iconRes;
	public int textRes;
	public OnClickListener listener;
}
