/*
 * Runs a two-tab login screen and signs in through ServerRequest. Tab index 0 is the plate/ID
 * login and tab index 1 is the user-name login. A click posts "Login2" at once when the typed host
 * matches the one saved in AppSession. Otherwise a background thread first reads the service path
 * from that host's getapp.aspx, then posts the same request. Replies reach onResult: tag 0 is the
 * login reply and tag 1 is the device list fetched after a user login. AppSession keeps server,
 * credentials, login type, map type and selected device across launches.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements OnClickListener,
		ServerRequest.RequestCallback {
	private TabHost tabHost;
	private EditText serverEdit;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private CheckBox rememberCheck;
	private Button loginButton;
	private Spinner mapTypeSpinner;
	private ProgressDialog progressDialog;

	/**
	 * Runs fetchServerPath off the UI thread. Looper.prepare gives this thread a message queue so
	 * Handler-based work started on it can run. Looper.loop then blocks, so the thread stays alive
	 * after fetchServerPath returns.
	 */
	private Runnable fetchServerTask = new Runnable() {
		public void run() {
			Looper.prepare();
			fetchServerPath();
			Looper.loop();
		}
	};
    /**
     * These three handlers are built with the activity on the UI thread. The background thread
     * posts empty messages to them, so dialog and toast work runs on the UI thread. Each message
     * here builds a new spinner dialog that cannot be cancelled and stores it in progressDialog.
     */
    private Handler showProgressHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		try {
    			super.handleMessage(msg);
    			progressDialog = new ProgressDialog(Login.this);
    			progressDialog.setMessage(getResources().getString(
    					R.string.loading));
    			progressDialog.setCancelable(false);
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			progressDialog.show();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };

    /**
     * Closes only the dialog last stored in progressDialog. The null check covers a dismiss that
     * arrives before any show.
     */
    private Handler dismissProgressHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		try {
    			super.handleMessage(msg);
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };

    /**
     * Shows the network-error toast on the UI thread. fetchServerPath uses it for any IOException,
     * which includes a bad URL.
     */
    private Handler errorToastHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		try {
    			super.handleMessage(msg);
    			Toast.makeText(Login.this, R.string.waring_internet_error,
    					3000).show();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		tabHost = this.getTabHost();
		View tabView1 = LayoutInflater.from(this).inflate(
				R.layout.tab_item_view, null);
		TextView textView1 = (TextView) tabView1
				.findViewById(R.id.tab_item_view_textview);
		ImageView imageView1 = (ImageView) tabView1
				.findViewById(R.id.tab_item_view_imageview);
		imageView1.setImageResource(R.drawable.login_tab_account);
		textView1.setText(R.string.loginbyUserName);

		View tabView2 = LayoutInflater.from(this).inflate(
				R.layout.tab_item_view, null);
		TextView textView2 = (TextView) tabView2
				.findViewById(R.id.tab_item_view_textview);
		ImageView imageView2 = (ImageView) tabView2
				.findViewById(R.id.tab_item_view_imageview);
		imageView2.setImageResource(R.drawable.login_tab_car);
		textView2.setText(R.string.loginbyPlate);

		// The order of the tabs sets the indexes used across this class: "tab_plate" is index 0
		// and "tab_username" is index 1. A Login2 request sends LoginType 1 for index 0 and 0 for
		// index 1, and onResult saves the matching loginType.
		tabHost.addTab(tabHost.newTabSpec("tab_plate")
				.setIndicator(tabView2).setContent(R.id.login_layout_plate));
		tabHost.addTab(tabHost.newTabSpec("tab_username")
				.setIndicator(tabView1).setContent(R.id.login_layout_user));
		// Swaps the field hint between user name and ID on a tab change. It clears both fields so
		// credentials typed for one login kind are not sent as the other.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
						public void onTabChanged(String tabId) {
							if (tabId == "tab_username") {
								userNameEdit.setHint(R.string.username);
							} else {
								userNameEdit.setHint(R.string.ID);
							}
							userNameEdit.setText("");
							passwordEdit.setText("");
						}
					});

		serverEdit = (EditText) findViewById(R.id.editText_Server);
		userNameEdit = (EditText) findViewById(R.id.editText_UserName);
		passwordEdit = (EditText) findViewById(R.id.editText_Password);
		mapTypeSpinner = (Spinner) findViewById(R.id.spinner_mapType);
		String[] mapTypeNames = { getResources().getString(R.string.googleMap),
				getResources().getString(R.string.baiduMap) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mapTypeNames);
		mapTypeSpinner.setAdapter(adapter);
		// AppSession map type is 1-based and spinner position is mapType - 1. For example, a saved
		// 2 selects position 1. A value of 0 or less counts as unset: a locale language containing
		// "zh" stores 2 and selects position 1, and any other language stores 1 and selects
		// position 0.
		if (AppSession.getInstance(this).getMapType() > 0 && mapTypeSpinner.getCount() > 1) {
			mapTypeSpinner.setSelection(AppSession.getInstance(this)
					.getMapType() - 1);
		} else {
			if (getResources().getConfiguration().locale.getLanguage()
					.indexOf("zh")>-1) {
				AppSession.getInstance(this).setMapType(2);
				mapTypeSpinner.setSelection(1);
			} else {
				AppSession.getInstance(this).setMapType(1);
				mapTypeSpinner.setSelection(0);
			}
		}
		mapTypeSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Adding 1 keeps the stored value 1-based, matching the lookup above and
						// the mapType == 1 check in onClick.
						AppSession.getInstance(Login.this)
								.setMapType(position + 1);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		rememberCheck = (CheckBox) findViewById(R.id.checkBox_Remember);
		rememberCheck.setChecked(AppSession.getInstance(this).isRemember());

		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);

		// A saved, non-empty server address is preferred; otherwise the default host is filled in.
		if (AppSession.getInstance(this).getServerAddress() != null
				&& AppSession.getInstance(this).getServerAddress().length() > 0) {
			serverEdit.setText(AppSession.getInstance(this).getServerAddress());
		} else {
			serverEdit.setText("www.tracking-server.example");
		}
		// Saved loginType 0 means a user-name login, so tab 1 opens; any other value opens tab 0.
		// The remembered credentials are filled in after the tab is chosen, because the tab-change
		// listener clears both fields.
		if (AppSession.getInstance(this).getLoginType() == 0) {
			userNameEdit.setHint(R.string.username);
			tabHost.setCurrentTab(1);
		}
		else 
		{
			userNameEdit.setHint(R.string.ID);
			tabHost.setCurrentTab(0);
		}
		if (AppSession.getInstance(this).isRemember()) {
			userNameEdit.setText(AppSession.getInstance(this).getUserName());
			passwordEdit.setText(AppSession.getInstance(this).getPassword());
		}
		// AppUtil.init receives this activity once the views are set up.
		AppUtil.init(this);
	}


	@Override
	public void onClick(View v) {
		// Map type 1 needs the Google Maps package. If that package is missing, the click stops
		// here, before any field is read or sent.
		if (AppSession.getInstance(this).getMapType()==1) {
			if (!isGoogleMapInstalled()) {
				Toast.makeText(Login.this, R.string.not_support_google_map,
						3000).show();		
				return;
			}
		}		
		// The remember flag is stored on every click, even when validation below then stops the
		// login.
		AppSession.getInstance(this).setRemember(rememberCheck.isChecked());
		String server = serverEdit.getText().toString().trim()
				.replace("http", "").replace(":", "").replace("/", "");
		String userName = userNameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
 
		// Each empty field stops the click with its own toast. For an empty name, the toast
		// wording depends on which tab is showing.
		if (server == null || server.length() == 0) {
			Toast.makeText(this, R.string.server_cannot_be_null, 3000).show();
			return;
		}
		if (userName == null || userName.length() == 0) {
			if (tabHost.getCurrentTabTag()=="tab_username") {
				Toast.makeText(this, R.string.username_cannot_be_null, 3000)
				.show();
			}
			else {
				Toast.makeText(this, R.string.plate_cannot_be_null, 3000)
				.show();
			}
			return;
		}
		if (password == null || password.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			return;
		}
		// Only a host equal to the saved one reuses the saved service path. A different host must
		// first be resolved by fetchServerPath, which saves it for later clicks.
		if (server.equals(AppSession.getInstance(this).getServerAddress())) {
			// local offset from GMT in minutes, sent as "h:mm"
			int localDelta = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar
					.getInstance().get(Calendar.ZONE_OFFSET)) / 60000;
            // Integer division truncates toward zero. For example, +330 minutes gives hour 5 and
            // minute 30, sent as "5:30". Likewise -210 gives hour -3 and minute -30, and the abs
            // makes it "-3:30".
            int GMTHour = localDelta/60;
			int GMTMinute = localDelta - GMTHour * 60;
			// Tag 0 marks this as the login reply for onResult.
			ServerRequest serverRequest = new ServerRequest(this, 0,
					(String) getResources().getText(R.string.loging), "Login2");
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("Name", userName);
			hashMap.put("Pass", password);
			if (tabHost.getCurrentTab()==0) {
				hashMap.put("LoginType", 1);
			}
			else 
			{
				hashMap.put("LoginType", 0);
			}
			hashMap.put("GMT", GMTHour + ":" + String.format("%02d",  Math.abs(GMTMinute)));
			hashMap.put("LoginAPP", AppSession.loginApp);
			serverRequest.setCallback(this);
			serverRequest.send(hashMap);
		} else {
			new Thread(fetchServerTask).start();
		}
	}

	public void fetchServerPath() {
		showProgressHandler.sendEmptyMessage(0);
		String urlPath;
		try {
			String server = serverEdit.getText().toString().trim()
					.replace("http", "").replace(":", "").replace("/", "");
			urlPath = "http://" + server + "/getapp.aspx";
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String path = in.readLine();
			// A reply with no first line names no path. Throwing here routes it through the same
			// catch as a network failure.
			if (path == null) {
				// an empty reply names no web service
				throw new IOException("no service path");
			}
			Log.i("ServerPath", path);
			in.close();
			conn.disconnect();

			int localDelta = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar
					.getInstance().get(Calendar.ZONE_OFFSET)) / 60000;
            int GMTHour = localDelta/60;
			int GMTMinute = localDelta - GMTHour * 60;
			// The host is saved only after a path has been read. A later click with the same host
			// therefore goes straight to Login2 without this fetch.
			AppSession.getInstance(this).setServerAddress(server);
			AppSession.getInstance(this).setServerPath(path);
			// The progress dialog closes before the login request is built and sent.
			dismissProgressHandler.sendEmptyMessage(0);
	        String userName = userNameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			ServerRequest serverRequest = new ServerRequest(this, 0,
					(String) getResources().getText(R.string.loging), "Login2");
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("Name", userName);
			hashMap.put("Pass", password);
			if (tabHost.getCurrentTab()==0) {
				hashMap.put("LoginType", 1);
			}
			else 
			{
				hashMap.put("LoginType", 0);
			}
			hashMap.put("GMT", GMTHour + ":" + String.format("%02d",  Math.abs(GMTMinute)));
			hashMap.put("LoginAPP", AppSession.loginApp);
			serverRequest.setCallback(this);
			serverRequest.send(hashMap);
		} catch (IOException e) {
			dismissProgressHandler.sendEmptyMessage(0);
			errorToastHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}

	/**
	 * A first back press, not a held repeat, opens the exit dialog and consumes the key. Other
	 * keys go to the default handling.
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
	 * Confirm kills the whole process rather than finishing this activity. Cancel only closes the
	 * dialog.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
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

	/**
	 * Tag 0 is the login reply and tag 1 the device list. In both, state 0 means success. A
	 * JSONException, such as a missing required field, is only printed, so the user stays on this
	 * screen with no message.
	 */
	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (tag == 0) {
				if (state == 0) {
					AppSession.getInstance(Login.this).setUserName(userNameEdit.getText().toString());
					AppSession.getInstance(Login.this).setPassword(passwordEdit.getText().toString());
					// Tab 1 (user name) is saved as loginType 0 and tab 0 as 1, so onCreate can
					// reopen the same tab next time.
					if (tabHost.getCurrentTab()==1) {
						AppSession.getInstance(Login.this).setLoginType(0);
					}
					else 
					{
						AppSession.getInstance(Login.this).setLoginType(1);
					}
					if (tabHost.getCurrentTab()==1) {
						JSONObject userInfo = new JSONObject(jsonObject.getString("userInfo"));
						int userID=userInfo.getInt("userID");
						// When a different user logs in, the saved device selection is cleared so
						// a device from another account is not preselected.
						if (AppSession.getInstance(Login.this).getUserId() != userID) {
							AppSession.getInstance(Login.this).setSelectedDeviceId(0);
							AppSession.getInstance(Login.this).setSelectedDeviceName(null);
						}
						AppSession.getInstance(Login.this).setUserId(userID);
						AppSession.getInstance(Login.this).setSavedUserId(userID);
						// Absent optional fields reset to 0, "" or FkEnabled false, so values from
						// an earlier login never carry over.
						if (userInfo.has("new201710")) {	
							AppSession.getInstance(Login.this).setNew201710(userInfo.getInt("new201710"));
						}else{
							AppSession.getInstance(Login.this).setNew201710(0);
						}
						if (userInfo.has("key2018")) {	
							AppSession.getInstance(Login.this).setKey2018(userInfo.getString("key2018"));
						}else{
							AppSession.getInstance(Login.this).setKey2018("");
						}
						// timeZone is read strictly, so if it is absent the login stops in the
						// catch. userType and permission use opt reads and default to 0 and "".
						AppSession.getInstance(Login.this).setTimeZone(userInfo.getString("timeZone"));
						AppSession.getInstance(Login.this).setUserType(userInfo.optInt("userType"));
						AppSession.getInstance(Login.this).setPermission(userInfo.optString("permission"));
						if (userInfo.has("fkurl")) {	
							AppSession.getInstance(Login.this).setFkUrl(userInfo.getString("fkurl"));
							AppSession.getInstance(Login.this).setFkEnabled(true);
						}else{
							AppSession.getInstance(Login.this).setFkEnabled(false);
						}
						// Tag 1 routes the reply to the device-list branch. PageNo 1 with
						// PageCount 10000 asks for the whole list in one page.
						ServerRequest serverRequest = new ServerRequest(this, 1,(String) getResources().getText(R.string.loading), "GetDeviceList");
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("ID", AppSession.getInstance(Login.this).getUserId());
						hashMap.put("PageNo", 1);
						hashMap.put("PageCount", 10000);
						hashMap.put("TypeID", 0);
						hashMap.put("IsAll", true);
						hashMap.put("Language",getResources().getConfiguration()
										.locale.getLanguage());
						serverRequest.setCallback(this);
						serverRequest.send(hashMap);
					}else {
						// A device login skips the device list. It selects the returned device,
						// sets userId to 0 and opens Home directly instead of Main.
						JSONObject deviceInfo = new JSONObject(jsonObject.getString("deviceInfo"));
						int deviceID=deviceInfo.getInt("deviceID");
						AppSession.getInstance(Login.this).setSelectedDeviceId(deviceID);
						AppSession.getInstance(Login.this).setSelectedDeviceName(deviceInfo.getString("deviceName"));
						AppSession.getInstance(Login.this).setDeviceModel(deviceInfo.getInt("model"));
						if (deviceInfo.has("new201710")) {	
							AppSession.getInstance(Login.this).setNew201710(deviceInfo.getInt("new201710"));
						}else{
							AppSession.getInstance(Login.this).setNew201710(0);
						}
						if (deviceInfo.has("key2018")) {	
							AppSession.getInstance(Login.this).setKey2018(deviceInfo.getString("key2018"));
						}else{
							AppSession.getInstance(Login.this).setKey2018("");
						}
						if (deviceInfo.has("fkurl")) {	
							AppSession.getInstance(Login.this).setFkUrl(deviceInfo.getString("fkurl"));
							AppSession.getInstance(Login.this).setFkEnabled(true);
						}else
						{
							AppSession.getInstance(Login.this).setFkEnabled(false);
						}
						AppSession.getInstance(Login.this).setDeviceVoice(deviceInfo.getInt("voice"));
						AppSession.getInstance(Login.this).setSendCommand(deviceInfo.getString("sendCommand"));
						AppSession.getInstance(Login.this).setUserId(0);
						AppSession.getInstance(Login.this).setTimeZone(deviceInfo.getString("timeZone"));
						AppSession.getInstance(Login.this).setPermission(deviceInfo.optString("permission"));
						Intent intent = new Intent();
						intent.setClass(Login.this, Home.class);
						startActivity(intent);
						Login.this.finish();
					}
				} else {
					// Tab 1 failures name the user name; tab 0 failures name the plate.
					if (tabHost.getCurrentTab()==1) {
						Toast.makeText(Login.this, R.string.username_or_password_error, 3000).show();
					}
					else
					{
						Toast.makeText(Login.this, R.string.plate_or_password_error, 3000).show();					
					}
				}
			} else {
				// The array and raw reply go to Application. The previously selected device id is
				// kept only if it still appears in the list.
				if (state == 0) {
					((Application) getApplication()).setDevices(jsonObject
							.getJSONArray("arr"), result);
					int deviceID=AppSession.getInstance(Login.this).getSelectedDeviceId();
					JSONObject object;
					// The id is reset to 0 before the search, so a device no longer listed falls
					// through to the first-entry fallback. For example, saved id 42 that is not
					// listed picks entry 0. An empty list leaves the id at 0.
					AppSession.getInstance(Login.this).setSelectedDeviceId(0);
					for (int i = 0; i < Application.getDevices().length(); i++) {
						object = Application.getDevices().getJSONObject(i);
						if (deviceID == object.getInt("id")) {
							AppSession.getInstance(Login.this).setSelectedDeviceId(
									object.getInt("id"));
							AppSession.getInstance(Login.this).setSelectedDeviceName(
									object.getString("name"));
							AppSession.getInstance(Login.this).setSendCommand(
									object.getString("sendCommand"));
							AppSession.getInstance(Login.this).setDeviceModel(
									object.getInt("model"));
							break;
						}
					}
					if (AppSession.getInstance(Login.this).getSelectedDeviceId() == 0) {
						if (Application.getDevices().length() > 0) {
							object = Application.getDevices().getJSONObject(0);
							AppSession.getInstance(Login.this).setSelectedDeviceId(
									object.getInt("id"));
							AppSession.getInstance(Login.this).setSelectedDeviceName(
									object.getString("name"));
							AppSession.getInstance(Login.this).setSendCommand(
									object.getString("sendCommand"));
							AppSession.getInstance(Login.this).setDeviceModel(
									object.getInt("model"));
						}
					}
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					Login.this.finish();
				} else {
					// State 2002 shows the no-device message; any other failure state shows a
					// generic data error.
					if (state == 2002) {
						Toast.makeText(Login.this, R.string.nodevice, 3000).show();
					} else {
						Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is not installed, which
	 * becomes false here.
	 */
	public boolean isGoogleMapInstalled() {
		try {
			getPackageManager()
					.getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
