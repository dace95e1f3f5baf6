/*
 * Requests the selected device's recordings with GetVoiceList and fills the list with time and
 * length rows, keeping each row's URL in urls at the same position. A tap looks up that URL and
 * plays it through one MediaPlayer. The player is replaced on each tap and released when the
 * activity is destroyed.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.util.RowAdapter;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The selected device's recordings; tapping one plays it. */
public class Audio extends Activity implements ServerRequest.RequestCallback {
	private RowAdapter adapter;
	/**
	 * Runs parallel to adapter.rows: onResult appends to both together, so one list position
	 * indexes both.
	 */
	private List<String> urls = new ArrayList<String>();
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		ListView listView = AppUtil.showList(this, R.string.long_audio);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(urls.get(position));
			}
		});
		ServerRequest request = new ServerRequest(this, 0, true, "GetVoiceList");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
		request.setCallback(this);
		request.send(data);
	}

	private void play(String url) {
		// Releases the previous player first, so only one recording plays and its resources are
		// freed before a new player is made.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});
			// Prepares off the main thread; playback starts in the listener once the stream is
			// ready.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Toast.makeText(this, R.string.getdataerror, 3000).show();
		}
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			// State 0 carries the list, 2002 means there are no recordings, and anything else is
			// an error; a malformed reply is only printed.
			if (state == 0) {
				JSONArray array = json.getJSONArray("arr");
				for (int i = 0; i < array.length(); i++) {
					JSONObject voice = array.getJSONObject(i);
					urls.add(voice.getString("url"));
					// A row is {time, seconds followed by the second label}, so 12 seconds shows
					// as "12" plus that label; the third field stays blank.
					adapter.rows.add(new String[] { voice.getString("time"), voice.getInt("seconds") + getString(R.string.second) });
				}
				adapter.notifyDataSetChanged();
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
}
