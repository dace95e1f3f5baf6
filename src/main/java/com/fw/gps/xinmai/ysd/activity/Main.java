/*
 * Shows the signed-in screen as four intent tabs, each backed by its own activity: home, device
 * list, monitoring and messages. While the activity is resumed, a broadcast with action
 * "com.fw.gps.device" switches the view back to the home tab. The receiver is registered in
 * onResume and removed in onPause, so the two calls must stay paired. On creation it asks for
 * runtime permissions on Android M and later. A back press asks before killing the process.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.fw.gps.util.AppSession;
import com.fw.gps.xinmai.ysd.R;

@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {
	private TabHost tabHost;
	/**
	 * Request code passed to requestPermissions.
	 */
	private int permissionRequestCode=1;
	
	/**
	 * Matches the action string on each broadcast and moves to tab 0, the home tab. It is
	 * registered only between onResume and onPause, so broadcasts sent while paused are not seen.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.device")) {
				tabHost.setCurrentTab(0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabHost = this.getTabHost();

		View tabHome = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView homeTextView = (TextView) tabHome
				.findViewById(R.id.tab_item_view_textview);
		ImageView homeImageView = (ImageView) tabHome
				.findViewById(R.id.tab_item_view_imageview);
		homeTextView.setText(R.string.Home);
		homeImageView.setImageResource(R.drawable.main_tab_home);
		// Each tab runs its own activity through an Intent. The order of addTab calls fixes the
		// indexes, with home at 0 as the receiver expects.
		Intent intentHome = new Intent().setClass(this, Home.class);
		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(tabHome)
				.setContent(intentHome));

		View tabList = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView listTextView = (TextView) tabList
				.findViewById(R.id.tab_item_view_textview);
		ImageView listImageView = (ImageView) tabList
				.findViewById(R.id.tab_item_view_imageview);
		listTextView.setText(R.string.DeviceList);
		listImageView.setImageResource(R.drawable.main_tab_list);
		Intent intentList = new Intent().setClass(this, DeviceList.class);
		tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(tabList)
				.setContent(intentList));

		View tabMonitor = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView monitorTextView = (TextView) tabMonitor
				.findViewById(R.id.tab_item_view_textview);
		ImageView monitorImageView = (ImageView) tabMonitor
				.findViewById(R.id.tab_item_view_imageview);
		monitorTextView.setText(R.string.Monitoring);
		monitorImageView.setImageResource(R.drawable.main_tab_tracking);
		Intent intentMonitor = new Intent();
		if (AppSession.getInstance(this).getMapType() == 1) {
			intentMonitor.setClass(this, DeviceTracking.class);
		} else {
			intentMonitor.setClass(this, DeviceTracking.class);
		}
		tabHost.addTab(tabHost.newTabSpec("tab_monitoring")
				.setIndicator(tabMonitor).setContent(intentMonitor));

		View tabMesage = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView messageTextView = (TextView) tabMesage
				.findViewById(R.id.tab_item_view_textview);
		ImageView messageImageView = (ImageView) tabMesage
				.findViewById(R.id.tab_item_view_imageview);
		messageTextView.setText(R.string.Message);
		messageImageView.setImageResource(R.drawable.main_tab_message);
		Intent intentMessage = new Intent().setClass(this, DeviceMessage.class);
		tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(tabMesage)
				.setContent(intentMessage));

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
			}
		});
	   // Permissions are requested after all tabs are added.
	   requestAppPermissions();
	}
	
	/**
	 * Below M, permissions are granted at install time, so nothing is asked. Otherwise, when the
	 * four checked permissions are all granted, it returns with no prompt. If any of them is
	 * missing, all six listed are requested in one call.
	 */
	private void requestAppPermissions() { 
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		} else{ 
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
			) 
			{ 
				return; 
			} 

			requestPermissions(new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CALL_PHONE,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.VIBRATE
			}, permissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length==1 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
			int code = permissionRequestCode;
		}
	}

	/**
	 * A first back press, not a held repeat, opens the exit dialog instead of leaving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Removes the receiver that onResume registered. Unregistering one that is not registered
	 * throws IllegalArgumentException, so this must stay matched with onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(deviceReceiver);
	}
	/**
	 * Registers the receiver each time the activity comes to the front, so it is live only while
	 * resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		registerReceiver(deviceReceiver, filter);
	}

	/**
	 * Confirm kills the app's process outright, closing every activity in it. Cancel only
	 * dismisses the dialog.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
