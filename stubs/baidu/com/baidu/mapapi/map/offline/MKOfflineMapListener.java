/* Stand-in for the Baidu map SDK's offline maps (a download service that is not to be had here): a small city catalogue; a download advances 10% every 100 ms on the main thread and stores nothing. */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	/** type TYPE_DOWNLOAD_UPDATE: state is the city whose download moved on. */
	void onGetOfflineMapState(int type, int state);
}
