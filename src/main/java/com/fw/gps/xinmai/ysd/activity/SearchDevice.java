/*
 * Searches the device list held by Application and lets the user pick one. loadDevices copies the
 * JSON list into DeviceInfo objects once at start. A search fills matchedDevices, which the
 * adapter shows and the item click listener indexes by position. Picking a device stores it in
 * AppSession, announces it with a broadcast and closes the screen.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.Application;
import com.fw.gps.xinmai.ysd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends Activity implements View.OnClickListener {

	private Activity activity;
	private List<DeviceInfo> devices;
	private EditText searchInput;
	private ListView deviceList;
	private DeviceAdapter adapter;
	
	/**
	 * Shared by DeviceAdapter and the item click listener, so a list position always refers to
	 * this list. It is only rebuilt in filterDevices, and the list is empty until the first
	 * search.
	 */
	List<DeviceInfo> matchedDevices = new ArrayList<DeviceInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device);
		activity = this;
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.button_back ).setOnClickListener(this);
		searchInput = (EditText)findViewById(R.id.et_search);
		deviceList = (ListView)findViewById(R.id.lv);
		
		loadDevices();
		
		adapter = new DeviceAdapter(activity);
		deviceList.setAdapter(adapter);
		
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The ID, name and send command of the picked device go into AppSession before the
				// broadcast, so anything reacting to it can read the new selection.
				AppSession.getInstance(activity).setSelectedDeviceId(matchedDevices.get(position).deviceId);
				AppSession.getInstance(activity).setSelectedDeviceName(matchedDevices.get(position).deviceName);
				AppSession.getInstance(activity).setSendCommand(matchedDevices.get(position).sendCommand);
				
				Intent changeDeviceIntent = new Intent();
				changeDeviceIntent.setAction("com.fw.gps.device" );
				changeDeviceIntent.putExtra("deviceId", matchedDevices.get(position).deviceId );
				// The receiver gets the device ID and a fromSearch flag set to true.
				changeDeviceIntent.putExtra("fromSearch", true);
				sendBroadcast(changeDeviceIntent);
				
				finish();
			}
			
		});
		
	}
	
	/**
	 * If any entry is missing a field, the JSONException stops the loop, and the devices read
	 * before that entry are kept. When Application.getDevices() is null, the list stays empty.
	 */
	private void loadDevices(){
		try {
			devices = new ArrayList<DeviceInfo>();
			if(Application.getDevices() != null){
				DeviceInfo deviceInfo;
				for(int i=0; i<Application.getDevices().length(); i++){
					JSONObject devicesObj =  Application.getDevices().getJSONObject(i);
					deviceInfo=new DeviceInfo();
					deviceInfo.deviceId = devicesObj.getInt("id");
					deviceInfo.deviceSn = devicesObj.getString("sn");
					deviceInfo.sendCommand = devicesObj.getString("sendCommand");
					deviceInfo.deviceName = devicesObj.getString("name");
					deviceInfo.status = devicesObj.getString("status");
					devices.add( deviceInfo );
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch( view.getId() ){
		case R.id.btn_search:
			String key = searchInput.getText().toString().trim();
			// A key that is empty after trimming is ignored, and the previous results stay on
			// screen.
			if(!TextUtils.isEmpty(key))
				filterDevices(key);
			break;
		case R.id.button_back:
			finish();
			break;
		}
	}
	
	/**
	 * Both sides are lowercased, so case does not matter. A name matches on any substring, so
	 * "car" matches "My Car 2", but the serial number must match in full. The toast appears when
	 * nothing matches, and the list is still refreshed so the old results clear.
	 */
	void filterDevices(String key){
		String keyLower = key.toLowerCase();
		matchedDevices.clear();
		for(int i=0; i<devices.size(); i++){
			if(devices.get(i).deviceName.toLowerCase().contains(keyLower) ||
					devices.get(i).deviceSn.toLowerCase().equals(keyLower))
				matchedDevices.add(devices.get(i));
		}
		if(matchedDevices.size()<=0)
			Toast.makeText(SearchDevice.this, R.string.no_result, 2000 ).show();
		adapter.notifyDataSetChanged();
	}
	
	class DeviceInfo{
		int deviceId;
		String deviceName, deviceSn, status,sendCommand;
	}
	
	class ViewHolder{
		TextView nameView, statusView;
	}
	
	private class DeviceAdapter extends BaseAdapter {

		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return matchedDevices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, so callers use matchedDevices directly instead of
			// getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated for every call and convertView is not reused.
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(context).inflate(
					R.layout.search_device_item, parent, false);
			
			holder.nameView = (TextView)view.findViewById(R.id.tv_name);
			holder.statusView = (TextView)view.findViewById(R.id.tv_status);
			
			holder.nameView.setText(matchedDevices.get(position).deviceName);
			String statusDesc="",expiryDate="";
			int statusId = 0;
			String[] statusResult;
			// status is either "<id>" or "<id>-<extra text>"
			if(matchedDevices.get(position).status.indexOf("-") >= 0){
				statusResult=matchedDevices.get(position).status.split("-");
				statusId=Integer.parseInt(statusResult[0]);
				if(statusResult.length>1)
					expiryDate=statusResult[1];

			}else{
				statusId=Integer.valueOf(matchedDevices.get(position).status);
			}
			
			switch(statusId){
						case 0:
							statusDesc = getResources().getString(R.string.notenabled)+" "+expiryDate;
							break;
						case 1:
							statusDesc = getResources().getString(R.string.movement)+" "+expiryDate;
							break;
						case 2:
							statusDesc = getResources().getString(R.string.stationary)+" "+expiryDate;
							break;
						case 3:
							statusDesc = getResources().getString(R.string.offline)+" "+expiryDate;
							break;
						case 4:
							statusDesc = getResources().getString(R.string.arrears)+" "+expiryDate;
							break;
						default:
							break;
			}
			
			holder.statusView.setText(statusDesc);
			
			return view;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back simply closes the screen and sends no device broadcast.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
