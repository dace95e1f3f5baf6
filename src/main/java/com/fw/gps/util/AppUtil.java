/*
 * Shared helpers for activities: a one-time image loader setup, a day picker that writes into a
 * caller's Calendar, and the common list screen with a title and a back button.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;

public class AppUtil {
	/** Sets up the image loader once per process. */
	public static void init(Context context) {
		// The check stops any later call from initialising the loader again. The application
		// context is used so that the configuration holds no activity.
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
				// DatePicker months and Calendar.MONTH are both zero-based, so the values go in
				// unchanged; the hour and minute fields of day keep their old values.
				day.set(year, month, dayOfMonth);
				picked.run();
			}
		}, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Shows the list layout with the title and a back button that finishes; returns its list. */
	public static ListView showList(final Activity activity, int title) {
		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.setContentView(R.layout.list);
		((TextView) activity.findViewById(R.id.textView_Title)).setText(title);
		activity.findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		return (ListView) activity.findViewById(R.id.listView);
	}
}
