/*
 * Maps a course in degrees to one of eight 45-degree sectors, and uses that sector to index the
 * compass-name strings and the three car icon sets.
 */
package com.fw.gps.util;

import com.fw.gps.xinmai.ysd.R;

/** The compass-point names and car icons for a course in degrees. */
public class TrackingResources {
	/**
	 * All four arrays must hold eight entries in the same clockwise order from north, since one
	 * index from direction serves them all.
	 */
	private static final int[] COURSE_NAMES = { R.string.north, R.string.northeast,
			R.string.east, R.string.southeast, R.string.south, R.string.southwest,
			R.string.west, R.string.northwest };
	private static final int[] MOVING_ICONS = { R.drawable.car_moving_0, R.drawable.car_moving_1,
			R.drawable.car_moving_2, R.drawable.car_moving_3, R.drawable.car_moving_4,
			R.drawable.car_moving_5, R.drawable.car_moving_6, R.drawable.car_moving_7 };
	private static final int[] STATIONARY_ICONS = { R.drawable.car_stationary_0,
			R.drawable.car_stationary_1, R.drawable.car_stationary_2, R.drawable.car_stationary_3,
			R.drawable.car_stationary_4, R.drawable.car_stationary_5, R.drawable.car_stationary_6,
			R.drawable.car_stationary_7 };
	private static final int[] OTHER_ICONS = { R.drawable.car_other_0, R.drawable.car_other_1,
			R.drawable.car_other_2, R.drawable.car_other_3, R.drawable.car_other_4,
			R.drawable.car_other_5, R.drawable.car_other_6, R.drawable.car_other_7 };

	/** 0 for north (337.5 to 22.5 degrees), then clockwise in steps of 45 degrees. */
	private static int direction(int course) {
		// Normalises negative courses first, then shifts by half a sector: 350 gives 372.5/45 = 8,
		// wrapped to 0 (north); -90 becomes 270 and gives 292.5/45 = 6 (west); 23 gives 1
		// (northeast).
		return (int) (((course % 360 + 360) % 360 + 22.5) / 45) % 8;
	}

	public static int getCourseName(int course) {
		return COURSE_NAMES[direction(course)];
	}

	/** Status 1 moving, 2 stationary, any other the grey icon. */
	public static int getCarIcon(int course, int status) {
		int[] icons = status == 1 ? MOVING_ICONS : status == 2 ? STATIONARY_ICONS : OTHER_ICONS;
		return icons[direction(course)];
	}
}
