/*
 * Lists the selected device's distance for each day between two chosen days and shows the total.
 * Each date button is bound to its own Calendar. Picking a day changes that Calendar in place and
 * calls loadMileage, which clears the old rows and total and requests GetMileage for the range.
 * onResult appends one row per day and sets the total text.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.util.RowAdapter;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The selected device's distance per day from a start day to an end day, and the total. */
public class MileageCount extends Activity implements ServerRequest.RequestCallback {
	private Calendar startDay = Calendar.getInstance();
	private Calendar endDay = Calendar.getInstance();
	private Button startButton;
	private Button endButton;
	private TextView totalText;
	private RowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		AppUtil.showList(this, R.string.mileage_count).setAdapter(adapter);
		totalText = (TextView) findViewById(R.id.textView_total);
		totalText.setVisibility(View.VISIBLE);
		// Starts six days back, so the default range, with both ends included, covers seven days
		// ending today.
		startDay.add(Calendar.DAY_OF_MONTH, -6);
		// Both buttons must be assigned before loadMileage runs, since it writes their labels
		// first.
		startButton = dayButton(R.id.button_date, startDay);
		endButton = dayButton(R.id.button_date_end, endDay);
		loadMileage();
	}

	/** Shows the button; it picks the day and loads again. */
	private Button dayButton(int id, final Calendar day) {
		Button button = (Button) findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.pickDay(MileageCount.this, day, new Runnable() {
					public void run() {
						loadMileage();
					}
				});
			}
		});
		return button;
	}

	private void loadMileage() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		startButton.setText(format.format(startDay.getTime()));
		endButton.setText(format.format(endDay.getTime()));
		// Old rows and the total are cleared before sending, so a failed request leaves an empty
		// screen instead of the previous range's figures.
		adapter.rows.clear();
		adapter.notifyDataSetChanged();
		totalText.setText("");
		ServerRequest request = new ServerRequest(this, 0, true, "GetMileage");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		data.put("Start", format.format(startDay.getTime()));
		data.put("End", format.format(endDay.getTime()));
		data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") == 0) {
				JSONArray array = json.getJSONArray("arr");
				for (int i = 0; i < array.length(); i++) {
					// Each row is {day, mileage followed by the km label}, so a mileage of "12.5"
					// shows as "12.5" plus that label.
					adapter.rows.add(new String[] { array.getJSONObject(i).getString("day"),
							array.getJSONObject(i).getString("mileage") + getString(R.string.km) });
				}
				adapter.notifyDataSetChanged();
				// The total is taken from the reply's total field, not summed from the rows.
				totalText.setText(getString(R.string.total) + " " + json.getString("total") + getString(R.string.km));
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
