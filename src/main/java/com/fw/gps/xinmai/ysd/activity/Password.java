/*
 * Changes a password after local checks. The OK handler first rejects empty fields, then a new
 * password that differs from the repeat. Only after both checks does it send ChangePassword. On
 * success, onResult stores the new password in the session and closes the screen.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Changes the password of the account, or of the device logged in by plate/ID. */
public class Password extends Activity implements ServerRequest.RequestCallback {
	private EditText oldEdit;
	private EditText newEdit;
	private EditText repeatEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		oldEdit = (EditText) findViewById(R.id.editText_old);
		newEdit = (EditText) findViewById(R.id.editText_new);
		repeatEdit = (EditText) findViewById(R.id.editText_repeat);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPass = oldEdit.getText().toString().trim();
				String newPass = newEdit.getText().toString().trim();
				// All three fields are trimmed, so leading and trailing spaces never reach the
				// server, and a field holding only spaces counts as empty.
				if (oldPass.length() == 0 || newPass.length() == 0 || repeatEdit.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.password_cannot_be_null, 3000).show();
					return;
				}
				// Checked after the empty test, so an empty repeat field reports the empty message
				// rather than the mismatch.
				if (!newPass.equals(repeatEdit.getText().toString().trim())) {
					Toast.makeText(Password.this, R.string.password_differ, 3000).show();
					return;
				}
				ServerRequest request = new ServerRequest(Password.this, 0, true, "ChangePassword");
				HashMap<String, Object> data = new HashMap<String, Object>();
				// Login type 0 sends the user ID, and any other type sends the selected device ID;
				// TypeID tells the server which of the two it is.
				if (AppSession.getInstance(Password.this).getLoginType() == 0) {
					data.put("ID", AppSession.getInstance(Password.this).getUserId());
				} else {
					data.put("ID", AppSession.getInstance(Password.this).getSelectedDeviceId());
				}
				data.put("TypeID", AppSession.getInstance(Password.this).getLoginType());
				data.put("OldPass", oldPass);
				data.put("NewPass", newPass);
				request.setCallback(Password.this);
				request.send(data);
			}
		});
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			if (new JSONObject(result).getInt("state") == 0) {
				Toast.makeText(this, R.string.password_changed, 3000).show();
				// Read again from the field and trimmed the same way as before sending, so the
				// session holds the value that was sent.
				AppSession.getInstance(this).setPassword(newEdit.getText().toString().trim());
				finish();
			} else {
				// Every non-zero state is reported as a wrong old password.
				Toast.makeText(this, R.string.old_password_error, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
