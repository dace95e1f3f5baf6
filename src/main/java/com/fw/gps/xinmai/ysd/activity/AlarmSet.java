/*
 * Lists the warning types from warn_types with multiple-choice boxes and checks those not in the
 * saved filter. On save it writes the positions of the unchecked rows back and closes the screen.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.xinmai.ysd.R;

import java.util.Arrays;
import java.util.List;

/**
 * One check box per warning type. The unchecked types are saved as the session's filterWarn,
 * which the status poll and the Alert service leave out.
 */
public class AlarmSet extends Activity {
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] types = getResources().getStringArray(R.array.warn_types);
		listView = AppUtil.showList(this, R.string.AlarmSetting);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, types));
		// With nothing saved, "" splits into one empty string that matches no position, so every
		// box starts checked; a saved "0,3" unchecks rows 0 and 3.
		List<String> filtered = Arrays.asList(AppSession.getInstance(this).getFilterWarn().split(","));
		for (int i = 0; i < types.length; i++) {
			listView.setItemChecked(i, !filtered.contains(String.valueOf(i)));
		}
		Button saveButton = (Button) findViewById(R.id.btn_ok);
		saveButton.setText(R.string.save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder unchecked = new StringBuilder();
				// Stores row positions, such as "1,4", so reordering warn_types changes which
				// types a saved filter means; with every box checked, the empty string is saved.
				for (int i = 0; i < listView.getCount(); i++) {
					if (!listView.isItemChecked(i)) {
						unchecked.append(unchecked.length() > 0 ? "," : "").append(i);
					}
				}
				AppSession.getInstance(AlarmSet.this).setFilterWarn(unchecked.toString());
				Toast.makeText(AlarmSet.this, R.string.saved, 3000).show();
				finish();
			}
		});
	}
}
