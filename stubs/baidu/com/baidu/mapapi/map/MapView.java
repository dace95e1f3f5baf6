/* Stand-in for the Baidu map SDK (a renderer that is not to be had here): keeps and computes the map state, draws nothing. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout that holds the map state; its child views come with MapViewLayoutParams. */
public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap();
	private boolean scaleControl;
	private boolean zoomControls = true;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scaleControl = show;
	}

	public void showZoomControls(boolean show) {
		zoomControls = show;
	}

	/**
	 * Empty here; Baidu's MapView pauses and resumes its map rendering in these.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		removeAllViews();
		map.clear();
	}
}
