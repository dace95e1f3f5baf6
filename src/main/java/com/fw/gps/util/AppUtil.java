package com.fw.gps.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;

public class AppUtil {
	/** Sets up the image loader once per process. */
	public static void init(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	/** Asks for a day, starting at the given one; the picked day is set into it, then picked runs. */
	public static void pickDay(Context context, final Calendar day, final Runnable picked) {
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				day.set(year, month, dayOfMonth);
				picked.run();
			}
		}, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
	}
}
