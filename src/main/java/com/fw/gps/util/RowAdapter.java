/*
 * Feeds a list view from the public rows list, one string array per row; callers add to rows and
 * then call notifyDataSetChanged.
 */
package com.fw.gps.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.R;

import java.util.ArrayList;
import java.util.List;

/** Rows of up to three texts (title, text, time), drawn with message_list_item. */
public class RowAdapter extends BaseAdapter {
	public final List<String[]> rows = new ArrayList<String[]>();
	private Context context;

	public RowAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row view when the list offers one, and inflates message_list_item
		// only when it does not.
		RelativeLayout item = (RelativeLayout) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false));
		int[] ids = { R.id.list_item_textView_Name, R.id.list_item_textView_Status, R.id.list_item_textView_SendTime };
		String[] row = rows.get(position);
		// All three fields are set every time, with "" for entries the row lacks, so a recycled
		// view never keeps text from its earlier row; a two-entry row {label, value} leaves the
		// time field blank.
		for (int i = 0; i < ids.length; i++) {
			((TextView) item.findViewById(ids[i])).setText(i < row.length ? row[i] : "");
		}
		return item;
	}
}
