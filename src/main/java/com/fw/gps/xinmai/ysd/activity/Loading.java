/*
 * Shows a full-screen splash for one second, then opens Login and finishes itself. The delayed
 * runnable only posts a message, and the handler does the navigation on the main thread.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.xinmai.ysd.R;

public class Loading extends Activity {

	/**
	 * Any message, whatever its what value, starts Login and finishes the splash.
	 */
	public Handler loginHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Intent intent = new Intent();
			intent.setClass(Loading.this, Login.class);
			Loading.this.startActivity(intent);
			Loading.this.finish();
		}
	};
	Runnable navigateRunnable = new Runnable() {

		public void run() {
			android.os.Message message = android.os.Message.obtain();
			message.what = 0;
			loginHandler.sendMessage(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.loading);
		loginHandler.postDelayed(navigateRunnable, 1000);
	}

	@Override
	protected void onDestroy() {
		// Left or recreated before the second is up: this splash no longer opens Login.
		loginHandler.removeCallbacks(navigateRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the options menu empty.
		return true;
	}

}
