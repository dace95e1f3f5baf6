/*
 * Posts one request to the web service and reports the reply on the main thread. send can show a
 * progress dialog, builds the URL from the session's server path at call time, and posts the form
 * on a new thread through post. On success the callback gets the method, the tag and the body. On
 * an IOException a network error toast is shown and the callback is not called. Both paths close
 * the dialog first.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.xinmai.ysd.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call of the web service: the parameters are posted form-encoded to
 * "<server path>/<method>" on a background thread, and the reply body is handed to the callback
 * on the main thread.
 */
public class ServerRequest {

	public interface RequestCallback {
		void onResult(String method, int tag, String result);
	}

	private Context context;
	/**
	 * Passed back to the callback unchanged, so one listener can tell several requests apart.
	 */
	private int tag;
	private String progressText;
	private String method;
	private RequestCallback callback;
	private ProgressDialog progressDialog;
	/**
	 * Bound to the main looper, so the dialog and callback work runs on the UI thread whichever
	 * thread posts it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/** progressText null: no progress dialog. */
	public ServerRequest(Context context, int tag, String progressText, String method) {
		this.context = context;
		this.tag = tag;
		this.progressText = progressText;
		this.method = method;
	}

	public ServerRequest(Context context, int tag, boolean showProgress, String method) {
		this(context, tag, showProgress ? context.getString(R.string.loading) : null, method);
	}

	/**
	 * Read only when the reply arrives on the main thread; with none set, the reply is dropped.
	 */
	public void setCallback(RequestCallback callback) {
		this.callback = callback;
	}

	public void send(final HashMap<String, Object> parameters) {
		if (progressText != null) {
			// Posted instead of shown directly, so send can be called from any thread; this post
			// is queued before the worker thread starts, so the dialog is shown before any dismiss
			// that the reply queues.
			mainHandler.post(new Runnable() {
				public void run() {
					try {
						progressDialog = ProgressDialog.show(context, null, progressText, true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		final String url = AppSession.getInstance(context).getServerPath() + "/" + method;
		new Thread(new Runnable() {
			public void run() {
				try {
					final String result = post(url, parameters);
					mainHandler.post(new Runnable() {
						public void run() {
							dismiss();
							if (callback != null) {
								callback.onResult(method, tag, result);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					mainHandler.post(new Runnable() {
						public void run() {
							dismiss();
							Toast.makeText(context, R.string.waring_internet_error, 3000).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Skips a dialog that was never shown or is already closed, and prints and swallows any error
	 * from dismissing it.
	 */
	private void dismiss() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String post(String url, HashMap<String, Object> parameters) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Each key and value is URL-encoded as UTF-8, values through String.valueOf, so
			// {DeviceID=5} becomes "DeviceID=5"; the pairs come in the HashMap's iteration order.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A reply status of 400 or more makes getInputStream throw, which reaches send as an
			// IOException.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				reply.write(buffer, 0, length);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
