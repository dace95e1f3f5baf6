/*
 * Fetches the logged-in user's details with GetUserInfo and shows them as four fixed label/value
 * rows.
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

import org.json.JSONException;
import org.json.JSONObject;

/** The logged-in user's details, as label and value rows. */
public class UserInfo extends Activity implements ServerRequest.RequestCallback {
	private RowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		AppUtil.showList(this, R.string.UserInfo).setAdapter(adapter);
		ServerRequest request = new ServerRequest(this, 0, true, "GetUserInfo");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("ID", AppSession.getInstance(this).getUserId());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") == 0) {
				// Rows are added in a fixed order: name, phone, e-mail, time zone. Each value is
				// the server's text for its key, shown unchanged.
				adapter.rows.add(new String[] { getString(R.string.name), json.getString("name") });
				adapter.rows.add(new String[] { getString(R.string.phone), json.getString("phone") });
				adapter.rows.add(new String[] { getString(R.string.email), json.getString("email") });
				adapter.rows.add(new String[] { getString(R.string.time_zone), json.getString("timeZone") });
				adapter.notifyDataSetChanged();
			} else {
				// Any non-zero state leaves the list empty.
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
