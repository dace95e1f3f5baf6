/* Stand-in for the Baidu map SDK (a renderer that is not to be had here): keeps and computes the map state, draws nothing. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
	/** The view is taken as two 256-pixel tiles wide and high. */
	static final double VIEW_TILES = 2;

	public final LatLng target;
	public final float zoom;
	/** The visible area: at zoom z it spans 360 * VIEW_TILES / 2^z degrees each way. */
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		double half = 360 * VIEW_TILES / Math.pow(2, zoom) / 2;
		bound = target == null ? null
				: new LatLngBounds(new LatLng(target.latitude + half, target.longitude + half),
						new LatLng(target.latitude - half, target.longitude - half));
	}

	public static class Builder {
		private LatLng target;
		private float zoom = -1;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/** What is left unset keeps the map's current value. */
		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
