/* Stand-in for the Baidu map SDK (a renderer that is not to be had here): keeps and computes the map state, draws nothing. */
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/** Places a child view of MapView at a map position. */
public class MapViewLayoutParams extends FrameLayout.LayoutParams {
	public enum ELayoutMode {
		mapMode, absoluteMode
	}

	/**
	 * Held but never applied, since MapView lays children out as a plain FrameLayout; Baidu's
	 * MapView places the child at position.
	 */
	public LatLng position;
	public int alignX;
	public int alignY;
	public int yOffset;
	public ELayoutMode layoutMode;

	MapViewLayoutParams() {
		super(WRAP_CONTENT, WRAP_CONTENT);
	}

	public static class Builder {
		private MapViewLayoutParams params = new MapViewLayoutParams();

		public Builder position(LatLng position) {
			params.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			params.alignX = alignX;
			params.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			params.yOffset = yOffset;
			return this;
		}

		public Builder layoutMode(ELayoutMode layoutMode) {
			params.layoutMode = layoutMode;
			return this;
		}

		public MapViewLayoutParams build() {
			return params;
		}
	}
}
