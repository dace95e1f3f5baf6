/* Stand-in for the Baidu map SDK's offline maps (a download service that is not to be had here): a small city catalogue; a download advances 10% every 100 ms on the main thread and stores nothing. */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	/**
	 * The SDK also has waiting, suspended, error states.
	 */
	public static final int DOWNLOADING = 1;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	/** Percent downloaded. */
	public int ratio;
	public int status;
}
