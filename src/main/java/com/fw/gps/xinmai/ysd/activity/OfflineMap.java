/*
 * Searches, downloads and removes Baidu offline city maps. onCreate creates the MKOfflineMap with
 * this activity as its listener, and onDestroy destroys it. A search keeps its first match in
 * foundCity for the download button, and download progress arrives through onGetOfflineMapState.
 * refreshList rebuilds the list rows together with cityIds in the same order, so a long press can
 * map its row position back to a city ID.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.gps.util.RowAdapter;
import com.fw.gps.xinmai.ysd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The map SDK's offline maps: search a city, download it with its progress shown; the
 * downloaded cities are listed and a long press removes one.
 */
public class OfflineMap extends Activity implements MKOfflineMapListener {
	private MKOfflineMap offlineMap;
	private RowAdapter adapter;
	/**
	 * Parallel to adapter.rows: the ID at index i belongs to row i. Only refreshList changes
	 * either list, and it clears both together.
	 */
	private List<Integer> cityIds = new ArrayList<Integer>();
	/**
	 * The first match of the last search, or null. The download button is enabled only while it is
	 * non-null.
	 */
	private MKOLSearchRecord foundCity;
	private TextView progressText;
	private Button downloadButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		offlineMap = new MKOfflineMap();
		offlineMap.init(this);
		progressText = (TextView) findViewById(R.id.textView_total);
		downloadButton = (Button) findViewById(R.id.btn_ok);
		findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<MKOLSearchRecord> records = offlineMap.searchCity(
						((EditText) findViewById(R.id.editText_city)).getText().toString().trim());
				// Only the first record is kept; a null result counts as no match.
				foundCity = records == null ? null : records.get(0);
				downloadButton.setEnabled(foundCity != null);
				if (foundCity == null) {
					progressText.setText("");
					Toast.makeText(OfflineMap.this, R.string.no_result, 3000).show();
				} else {
					// Divides the size in bytes by 1,048,576 with integer division: 52,428,800
					// shows 50MB, and anything under 1 MB shows 0MB.
					progressText.setText(foundCity.cityName + " " + foundCity.size / (1024 * 1024) + "MB");
				}
			}
		});
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts downloading the found city and refreshes, so the city appears in the list
				// at once; progress then comes through onGetOfflineMapState.
				offlineMap.start(foundCity.cityID);
				refreshList();
			}
		});
		adapter = new RowAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes cityIds, which refreshList keeps aligned with the rows, so
				// the long-pressed row's city is the one removed.
				offlineMap.remove(cityIds.get(position));
				refreshList();
				return true;
			}
		});
		refreshList();
	}

	private void refreshList() {
		adapter.rows.clear();
		cityIds.clear();
		ArrayList<MKOLUpdateElement> cities = offlineMap.getAllUpdateInfo();
		if (cities != null) {
			for (MKOLUpdateElement city : cities) {
				cityIds.add(city.cityID);
				adapter.rows.add(new String[] { city.cityName, city.ratio + "%" });
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Only download progress is handled. For this type the state argument is the city ID,
		// which is passed to getUpdateInfo.
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			MKOLUpdateElement city = offlineMap.getUpdateInfo(state);
			if (city != null) {
				// Shows the ratio as a percentage and rebuilds the list, so that city's row shows
				// the same percentage.
				progressText.setText(city.cityName + " " + city.ratio + "%");
				refreshList();
			}
		}
	}

	@Override
	protected void onDestroy() {
		offlineMap.destroy();
		super.onDestroy();
	}
}
