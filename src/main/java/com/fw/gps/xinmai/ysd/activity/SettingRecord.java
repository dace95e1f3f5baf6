/*
 * Loads the selected device's command history with one GetCommandList request in onCreate, and
 * fills a RowAdapter from the reply in onResult.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.util.RowAdapter;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The commands sent to the selected device, newest first, with the device's replies. */
public class SettingRecord extends Activity implements ServerRequest.RequestCallback {
	private RowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		AppUtil.showList(this, R.string.records).setAdapter(adapter);
		ServerRequest request = new ServerRequest(this, 0, true, "GetCommandList");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {
				JSONArray array = json.getJSONArray("arr");
				for (int i = 0; i < array.length(); i++) {
					JSONObject command = array.getJSONObject(i);
					String response = command.getString("response");
					// Each row holds the command type and parameter joined by a space, then the
					// reply, or the no_reply label when the reply is empty, then the send time.
					// The key paramter is read as spelled.
					adapter.rows.add(new String[] {
							command.getString("commandType") + " " + command.getString("paramter"),
							response.length() > 0 ? response : getString(R.string.no_reply),
							command.getString("sendTime") });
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
}
