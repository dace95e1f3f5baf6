/*
 * Toggles a lock on the selected device with one button whose label carries the state. A click
 * sends LOCK or UNLOCK depending on the label. onResult maps the reply codes -1 to -5 to toasts;
 * any other reply flips the label and icon to the opposite action.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;

/** Locks or unlocks the selected device with one button. */
public class WLLock extends Activity implements ServerRequest.RequestCallback {
	private Button lockButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wllock);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lockButton = (Button) findViewById(R.id.btn_lock);
		lockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ServerRequest request = new ServerRequest(WLLock.this, 1, true, "SendCommandByAPP");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("SN", "");
				data.put("DeviceID", AppSession.getInstance(WLLock.this).getSelectedDeviceId());
				// The label decides the command: if it shows the lock text, LOCK is sent; anything
				// else sends UNLOCK.
				data.put("CommandType", lockButton.getText().toString().equals(getString(R.string.lock)) ? "LOCK" : "UNLOCK");
				data.put("Model", 0);
				data.put("Paramter", "");
				request.setCallback(WLLock.this);
				request.send(data);
			}
		});
	}

	@Override
	public void onResult(String method, int tag, String result) {
		// The reply is compared as plain text, not parsed as JSON. Each of -1 to -5 gets its own
		// message and leaves the label unchanged.
		if (result.equals("-1")) {
			Toast.makeText(this, R.string.device_notexist, 3000).show();
		} else if (result.equals("-2")) {
			Toast.makeText(this, R.string.device_offline, 3000).show();
		} else if (result.equals("-3")) {
			Toast.makeText(this, R.string.command_send_failed, 3000).show();
		} else if (result.equals("-4")) {
			Toast.makeText(this, R.string.command_invalid, 3000).show();
		} else if (result.equals("-5")) {
			Toast.makeText(this, R.string.commandsave, 3000).show();
		} else if (lockButton.getText().toString().equals(getString(R.string.lock))) {
			lockButton.setBackgroundResource(R.drawable.ic_unlock);
			lockButton.setText(R.string.unlock);
		} else {
			lockButton.setBackgroundResource(R.drawable.ic_lock);
			lockButton.setText(R.string.lock);
		}
	}
}
