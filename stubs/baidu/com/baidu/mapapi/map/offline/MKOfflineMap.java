/* Stand-in for the Baidu map SDK's offline maps (a download service that is not to be had here): a small city catalogue; a download advances 10% every 100 ms on the main thread and stores nothing. */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	private static final int[] CITY_IDS = { 131, 289, 257, 340 };
	private static final String[] CITY_NAMES = { "Beijing", "Shanghai", "Guangzhou", "Shenzhen" };
	private static final int[] CITY_SIZES = { 94371840, 62914560, 52428800, 41943040 };
	/** The cities downloaded or downloading, kept for the process as the SDK keeps its files. */
	private static final Map<Integer, MKOLUpdateElement> cities = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	/** The catalogue's cities whose name contains the text, in any case; null when none. */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i < CITY_IDS.length; i++) {
			if (name.length() > 0 && CITY_NAMES[i].toLowerCase().contains(name.toLowerCase())) {
				MKOLSearchRecord record = new MKOLSearchRecord();
				record.cityID = CITY_IDS[i];
				record.cityName = CITY_NAMES[i];
				record.size = CITY_SIZES[i];
				found.add(record);
			}
		}
		return found.isEmpty() ? null : found;
	}

	public boolean start(final int cityID) {
		ArrayList<MKOLSearchRecord> records = null;
		for (int i = 0; i < CITY_IDS.length; i++) {
			if (CITY_IDS[i] == cityID) {
				records = searchCity(CITY_NAMES[i]);
			}
		}
		if (records == null || cities.containsKey(cityID)) {
			return false;
		}
		final MKOLUpdateElement element = new MKOLUpdateElement();
		element.cityID = cityID;
		element.cityName = records.get(0).cityName;
		element.status = MKOLUpdateElement.DOWNLOADING;
		cities.put(cityID, element);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (cities.get(cityID) != element) {
					return;
				}
				element.ratio += 10;
				if (element.ratio < 100) {
					handler.postDelayed(this, 100);
				} else {
					element.status = MKOLUpdateElement.FINISHED;
				}
				if (listener != null) {
					// Only TYPE_DOWNLOAD_UPDATE is ever sent, once per 10% step, while the SDK's
					// listener also gets other types, such as a new offline package or a version
					// update.
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
				}
			}
		}, 100);
		return true;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return cities.get(cityID);
	}

	/** null when there is none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return cities.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(cities.values());
	}

	public boolean remove(int cityID) {
		return cities.remove(cityID) != null;
	}

	public void destroy() {
		listener = null;
	}
}
