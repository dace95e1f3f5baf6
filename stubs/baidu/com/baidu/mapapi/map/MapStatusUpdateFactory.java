/* Stand-in for the Baidu map SDK (a renderer that is not to be had here): keeps and computes the map state, draws nothing. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(final MapStatus status) {
		return new MapStatusUpdate() {
			MapStatus apply(MapStatus current) {
				return new MapStatus(status.target != null ? status.target : current.target,
						status.zoom >= 0 ? status.zoom : current.zoom);
			}
		};
	}

	public static MapStatusUpdate zoomTo(final float zoom) {
		return newMapStatus(new MapStatus.Builder().zoom(zoom).build());
	}

	/** Centres the bounds at the largest whole zoom that still shows all of them. */
	public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		float zoom = span > 0 ? (float) Math.floor(Math.log(360 * MapStatus.VIEW_TILES / span) / Math.log(2))
				: Float.MAX_VALUE;
		return newMapStatus(new MapStatus.Builder().target(bounds.getCenter()).zoom(zoom).build());
	}
}
