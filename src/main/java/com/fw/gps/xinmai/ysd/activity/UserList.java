/*
 * Lists the sub-users of the session user from one GetUserList request. onResult fills the rows
 * and userIds in the same order. A tap writes the chosen ID into AppSession and then finishes.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's sub-users. Tapping one makes it the session's user; DeviceList then loads its
 * devices when it resumes.
 */
public class UserList extends Activity implements ServerRequest.RequestCallback {
	private RowAdapter adapter;
	/**
	 * Parallel to adapter.rows: the ID at index i belongs to the name in row i, so the tapped
	 * position picks the user.
	 */
	private List<Integer> userIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		ListView listView = AppUtil.showList(this, R.string.users);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Replaces the session's user ID, so any screen that calls getUserId afterwards
				// acts for the chosen sub-user.
				AppSession.getInstance(UserList.this).setUserId(userIds.get(position));
				finish();
			}
		});
		ServerRequest request = new ServerRequest(this, 0, true, "GetUserList");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("ID", AppSession.getInstance(this).getUserId());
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
					userIds.add(array.getJSONObject(i).getInt("id"));
					// Each row holds only the name, as a one-element array.
					adapter.rows.add(new String[] { array.getJSONObject(i).getString("name") });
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
