/* Stand-in for the Baidu map SDK's offline maps (a download service that is not to be had here): a small city catalogue; a download advances 10% every 100 ms on the main thread and stores nothing. */
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	/** Bytes. */
	public int size;
}
