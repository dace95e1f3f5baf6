/* Stand-in for the Baidu map SDK (a renderer that is not to be had here): keeps and computes the map state, draws nothing. */
package com.baidu.mapapi.map;

public abstract class MapStatusUpdate {
	abstract MapStatus apply(MapStatus current);
}
