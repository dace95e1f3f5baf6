/*
 * Requests GetDeviceDetail for the selected device once, on create. On state 0 it shows the name,
 * sn, model, sim and expiry fields as label-value rows in that fixed order; any other state shows
 * an error toast.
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

/** The selected device's details, as label and value rows. */
public class DeviceInfo extends Activity implements ServerRequest.RequestCallback {
	private RowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		// showList sets the layout, so the adapter can be attached at once; the rows stay empty
		// until the reply arrives.
		AppUtil.showList(this, R.string.DeviceInfo).setAdapter(adapter);
		ServerRequest request = new ServerRequest(this, 0, true, "GetDeviceDetail");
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
			if (json.getInt("state") == 0) {
				// Each row has two entries, label then value, so the adapter leaves the time field
				// blank; a missing key throws JSONException, which is only printed.
				adapter.rows.add(new String[] { getString(R.string.name), json.getString("name") });
				adapter.rows.add(new String[] { getString(R.string.sn), json.getString("sn") });
				adapter.rows.add(new String[] { getString(R.string.model), json.getString("model") });
				adapter.rows.add(new String[] { getString(R.string.sim), json.getString("sim") });
				adapter.rows.add(new String[] { getString(R.string.expiry), json.getString("expiry") });
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
