/*
 * Shows the commands the selected tracking device supports and sends the chosen one to the server.
 * onCreate builds a label list that depends on the device model, then starts loadDeviceSetInfo.
 * The current settings are saved into fields, and the input dialogs opened by showItemDialog are
 * prefilled from them. Confirming a dialog calls sendCommand. Every server reply comes back
 * through onResult, and the tag it carries decides the handling: 0 is the settings load, 1 is the
 * command submission and 2 is the delivery poll. The poll runs under a shared Timer and a progress
 * dialog, and both must be cleared when the command ends.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for every ServerRequest it creates, so onResult must tell the replies apart
 * only by the integer tag passed to each request's constructor.
 */
public class Setting extends Activity implements ServerRequest.RequestCallback {
	/**
	 * Filled from the settings reply (tag 0) and used to prefill the SOS dialog; stays null until
	 * that reply has arrived with state 0.
	 */
	private String sosNumber1;
	private String sosNumber2;
	private String centerNumber;
	private String intelligentTime;
	/**
	 * Raw VOX value from the settings reply; "1" preselects the open entry in the VOX spinner, and
	 * any other non-empty value preselects close.
	 */
	private String voxMode;
	/**
	 * A non-null value means a sent command is still waiting for a device reply; the timeout task
	 * checks this before showing its toast.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built on the main thread, so handleMessage runs there even when the message is sent from
	 * elsewhere. Each message creates a new dialog, which the user cannot cancel, so the dialog
	 * stays up until dismissProgressHandler or the timeout closes it.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Setting.this);
				progressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Clearing the field as well as dismissing the dialog is what marks the command as finished
	 * for the timeout task and for later checks.
	 */
	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Reloads the device settings after a command succeeds, so the next dialog is prefilled with
	 * the updated values.
	 */
	private Handler refreshHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadDeviceSetInfo();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Upload interval from the settings reply. It stays 30 until a reply carries a non-empty
	 * uploadTime.
	 */
	private int uploadTime = 30;
	/**
	 * One delivery poll for the command whose id is in commandId. The request uses tag 2, so its
	 * reply lands in the tag 2 branch of onResult, and that branch may post this message again.
	 */
	private Handler sendCommandHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(Setting.this,
						2, false,
						"GetResponse");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("CommandID", commandId);
				data.put("TimeZones", AppSession.getInstance(Setting.this).getTimeZone());
				request.setCallback(Setting.this);
				request.send(data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Timeout guard for the command in progress. A new Timer is made for each accepted command,
	 * and the field is compared by identity so an older timer's task can tell it has been
	 * replaced.
	 */
	Timer timer;
	private ListView listView;
	private SettingAdapter adapter;
	/**
	 * Display labels, in order. showItemDialog matches on label text rather than position because
	 * the list's content and order change with the device model.
	 */
	private List<String> items;
	/**
	 * Number of polls sent for the current command. It is set to 1 when the command is accepted,
	 * and polling stops once it reaches 3.
	 */
	private int commandAttempts;
	/**
	 * Id returned by the server when a command is accepted; each GetResponse poll sends it back.
	 */
	private int commandId;
	/**
	 * Model of the selected device. It stays 0 when login type is 0 and no entry in the device
	 * list has a matching id.
	 */
	private int deviceModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting);
		// With login type 0, the model is looked up in the device list by the selected id.
		// Otherwise the session holds a single model value. A JSON error on one entry is logged
		// and the loop goes on to the next entry.
		if (AppSession.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDevices().length(); i++) {
				JSONObject obj;
				try {
					obj = Application.getDevices().getJSONObject(i);
					if (AppSession.getInstance(this).getSelectedDeviceId() == obj.getInt("id")) {
						deviceModel = obj.getInt("model");
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppSession.getInstance(this).getDeviceModel();
		}

		this.findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		items = new LinkedList<String>();

		// Worked example: model 72 gets set fence, center number, penetrate, slope angle and
		// change password (5 items). Model 106 gets the two shock-alarm items, center number, SOS,
		// penetrate, the three mode items, VOX and change password (11 items). Model 0 or an
		// unknown model gets oil on/off, both fence items, center, SOS, penetrate and change
		// password.
		if (deviceModel != 72 && deviceModel != 106 && deviceModel != 13) {
			items.add(getResources().getString(R.string.oilon));
			items.add(getResources().getString(R.string.oiloff));
		}
		if (deviceModel != 106) {
			items.add(getResources().getString(R.string.setfence));

		}
		if (deviceModel != 72 && deviceModel != 106) {
			items.add(getResources().getString(R.string.removefence));
		}
		if (deviceModel == 106) {
			items.add(getResources().getString(R.string.open_shock_alarm));
			items.add(getResources().getString(R.string.close_shock_alarm));
		}

		// Center number, penetrate and change password are added for every model; the entries
		// around them are conditional.
		items.add(getResources().getString(R.string.centernumber));
		if (deviceModel != 72) {
			items.add(getResources().getString(R.string.sosnumber));
		}
		items.add(getResources().getString(R.string.penetrate));

		if (deviceModel == 102) {
			items.add(getResources().getString(R.string.single_job_setting));
			items.add(getResources()
					.getString(R.string.boot_interval_setting));
		}
		if (deviceModel == 72) {
			items.add(getResources()
					.getString(R.string.slope_angel_setting));
		}
		if (deviceModel == 106) {
			items.add(getResources().getString(R.string.intelligent_mode));
			items.add(getResources().getString(R.string.normal_mode));
			items.add(getResources()
					.getString(R.string.power_saving_mode));
			items.add(getResources()
					.getString(R.string.VOX));
		}
		items.add(getResources().getString(R.string.change_password));

		listView = (ListView) this.findViewById(R.id.listView);
		adapter = new SettingAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// The tapped position indexes into items, which the adapter also reads, so the label shown
		// and the action run always agree.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showItemDialog(position);
			}

		});

		this.findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, SettingRecord.class);
						Setting.this.startActivity(intent);

					}

				});

		// Loads current settings straight away. The reply, tag 0, fills the prefill fields
		// asynchronously, so a dialog opened before it arrives shows empty inputs.
		this.loadDeviceSetInfo();
	}

	private void loadDeviceSetInfo() {
		// Tag 0 sends this reply to the settings branch of onResult.
		ServerRequest request = new ServerRequest(this,
				0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		request.setCallback(this);
		request.send(data);
	}

	/**
	 * Each branch picks one command by comparing the tapped label with a resource string.
	 * Permission-gated branches return without any message when the permission field for that
	 * command is not 1. Every input dialog handles invalid input by calling this method again with
	 * the same position, which opens a fresh, re-prefilled dialog instead of sending anything.
	 */
	private void showItemDialog(final int position) {
		if (items.get(position).equals(
				getResources().getString(R.string.oilon))) {
			// The permission check applies only when the session string is at least 10 characters
			// long and splits on "-" into enough fields. Example: "0-1-1-1-..." allows oil on
			// (field 1) but blocks oil off (field 0). A shorter string skips the check entirely.
			if (AppSession.getInstance(this).getPermission().length() >= 10) {
				String permission = AppSession.getInstance(this).getPermission();
				String[] stringArr = permission.split("-");
				if (stringArr.length >= 4) {
					if (Integer.parseInt(stringArr[1]) != 1) {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									// Oil on sends HFY with an empty parameter. Oil off, fence set
									// and fence removal use the same confirm-only pattern with
									// their own codes.
									sendCommand("HFY", "");
								}

							});
			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.oiloff))) {
			if (AppSession.getInstance(this).getPermission().length() >= 10) {
				String permission = AppSession.getInstance(this).getPermission();
				String[] stringArr = permission.split("-");
				if (stringArr.length >= 4) {
					if (Integer.parseInt(stringArr[0]) != 1) {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									sendCommand("DY", "");
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.setfence))||
				items.get(position).equals(
						getResources().getString(R.string.open_shock_alarm))) {
			if (AppSession.getInstance(this).getPermission().length() >= 10) {
				String permission = AppSession.getInstance(this).getPermission();
				String[] stringArr = permission.split("-");
				if (stringArr.length >= 4) {
					if (Integer.parseInt(stringArr[2]) != 1) {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									// The open shock alarm label shares this branch, so on model
									// 106 it sends the same SF command and is gated by the same
									// permission field 2.
									sendCommand("SF", "");
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.removefence)) ||items.get(position).equals(
						getResources().getString(R.string.close_shock_alarm))) {
			if (AppSession.getInstance(this).getPermission().length() >= 10) {
				String permission = AppSession.getInstance(this).getPermission();
				String[] stringArr = permission.split("-");
				if (stringArr.length >= 4) {
					if (Integer.parseInt(stringArr[3]) != 1) {
						return;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									// Close shock alarm shares this branch with remove fence: both
									// send CF and are gated by field 3.
									sendCommand("CF", "");
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.centernumber))) {
			if (AppSession.getInstance(this).getPermission().length() >= 10) {
				String permission = AppSession.getInstance(this).getPermission();
				String[] stringArr = permission.split("-");
				// Center number uses permission field 8, so the string needs at least 9
				// dash-separated fields. With fewer fields the gate is skipped, even if the string
				// is 10 or more characters long.
				if (stringArr.length >= 9) {
					if (Integer.parseInt(stringArr[8]) != 1) {
						return;
					}
				}
			}
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.centernumber));
			input.setFocusable(true);
			// Prefilled from the last settings load, so an empty-input retry shows the stored
			// number again rather than what was typed.
			input.setText(centerNumber);
			input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
			container.addView(input);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setView(container)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									String number1 = input.getText().toString();
									// An empty number is not sent; the dialog opens again.
									if (number1.length() == 0) {
										showItemDialog(position);
										return;
									}
									sendCommand("S7101", number1);
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.sosnumber))) {
			if (AppSession.getInstance(this).getPermission().length() >= 10) {
				String permission = AppSession.getInstance(this).getPermission();
				String[] stringArr = permission.split("-");
				// SOS uses permission field 9 and needs at least 10 fields.
				if (stringArr.length >= 10) {
					if (Integer.parseInt(stringArr[9]) != 1) {
						return;
					}
				}
			}
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.sosnumber) + "1");
			input.setFocusable(true);
			input.setText(sosNumber1);
			input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
			container.addView(input);

			final EditText input2 = new EditText(this);
			input2.setHint(getResources().getString(R.string.sosnumber) + "2");
			input2.setFocusable(true);
			input2.setText(sosNumber2);
			input2.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
			container.addView(input2);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setView(container)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									String number1 = input.getText().toString();
									String number2 = input2.getText()
											.toString();
									// Only the first number is required. The second may be empty,
									// so "111" and "" are sent as "111-".
									if (number1.length() == 0) {
										showItemDialog(position);
										return;
									}
									sendCommand("S7102", number1 + "-" + number2);
								}

							});

			// 创建对话框
			builder.create();
			builder.show();

		} else if (items.get(position).equals(
				getResources().getString(R.string.penetrate))) {
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(R.string.penetrate));
			input.setFocusable(true);
			input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
			container.addView(input);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setView(container)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									String number1 = input.getText().toString();
									if (number1.length() == 0) {
										showItemDialog(position);
										return;
									}
									sendCommand("TOUCHUAN", number1);
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.single_job_setting))) {
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(
					R.string.single_job_setting_hint));
			input.setFocusable(true);
			input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			container.addView(input);

			TextView tv = new TextView(this);
			tv.setText(R.string.single_job_setting_desc);
			tv.setTextColor(Color.WHITE);
			container.addView(tv);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setView(container)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									String number1 = input.getText().toString();
									// The empty check runs first, so parseInt never sees an empty
									// string, and the three-digit limit keeps it far from int
									// overflow. Example: "300" is sent, while "301" or "1234"
									// reopens the dialog. The number input type limits entry to
									// digits.
									if (number1.length() == 0 || number1.length() > 3
											|| Integer.parseInt(number1) < 0
											|| Integer.parseInt(number1) > 300) {
										showItemDialog(position);
										return;
									}
									sendCommand("TOUCHUAN1", number1);
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.boot_interval_setting))) {
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(
					R.string.boot_interval_setting_hint));
			input.setFocusable(true);
			input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			container.addView(input);

			TextView tv = new TextView(this);
			tv.setText(R.string.boot_interval_setting_desc);
			tv.setTextColor(Color.WHITE);
			container.addView(tv);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setView(container)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									String number1 = input.getText().toString();
									// The allowed range is 1 to 99 in at most two digits. "0" and
									// "100" both reopen the dialog.
									if (number1.length() == 0 || number1.length() > 2
											|| Integer.parseInt(number1) < 1
											|| Integer.parseInt(number1) > 99) {
										showItemDialog(position);
										return;
									}
									sendCommand("TOUCHUAN2", number1);
								}

							});

			// 创建对话框
			builder.create();
			builder.show();
		}else if (items.get(position).equals(
				getResources().getString(R.string.slope_angel_setting))) {
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(getResources().getString(
					R.string.slope_angel_setting_hint));
			input.setFocusable(true);
			input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			container.addView(input);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
			.setView(container)
			.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
				
			})
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which)// 对话框显示内容点击后的事件处理
				{
					String number1 = input.getText().toString();
					// The same length pre-check as above protects Integer.valueOf. The range that
					// follows excludes 0: "0" reopens the dialog, and "100" sends ANGLE.
					if (TextUtils.isEmpty(number1) || number1.length() > 3) {
						showItemDialog(position);
						return;
					}
					int angle=Integer.valueOf(number1);
					if(0<angle&&angle<=100){
						sendCommand("ANGLE", number1);
					}else{
						showItemDialog(position);
						return;
					}
				}
				
			});
			
			// 创建对话框
			builder.create();
			builder.show();
		}else if (items.get(position).equals(
				getResources().getString(R.string.intelligent_mode))) {
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);

			final EditText input = new EditText(this);
			input.setHint(R.string.intelligent_mode_hint);
			input.setFocusable(true);
			input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			input.setText(intelligentTime);
			container.addView(input);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
			.setView(container)
			.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
				
			})
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which)// 对话框显示内容点击后的事件处理
				{
					String number1 = input.getText().toString();
					if (TextUtils.isEmpty(number1) || number1.length() > 3) {
						showItemDialog(position);
						return;
					}
					int time=Integer.valueOf(number1);
					// Accepts 3 to 720 inclusive. Example: "2" reopens the dialog, "3" sends TIM
					// "3". The three-digit limit rejects values such as "1000" before parsing.
					if(3<=time&&time<=720){
						sendCommand("TIM", number1);
					}else{
						showItemDialog(position);
						return;
					}
				}
				
			});
		
				// 创建对话框
			builder.create();
			builder.show();
		}else if (items.get(position).equals(
				getResources().getString(R.string.normal_mode))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
				
			})
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which)// 对话框显示内容点击后的事件处理
				{
					sendCommand("NOR", "");
				}
				
			});
			
			// 创建对话框
			builder.create();
			builder.show();
		}else if (items.get(position).equals(
				getResources().getString(R.string.power_saving_mode))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
			.setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
				
			})
			.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which)// 对话框显示内容点击后的事件处理
				{
					sendCommand("SAV", "");
				}
				
			});
			
			// 创建对话框
			builder.create();
			builder.show();
		}else if (items.get(position).equals(
				getResources().getString(R.string.VOX))) {
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(50, 20, 50, 0);

			String[] modes = new String[] {
					getResources().getString(R.string.close),
					getResources().getString(R.string.open),
					};
			ArrayAdapter spAdapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, modes);
			// 创建下拉框
			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(spAdapter);
			// When voxMode is null or empty, no selection is set, so the spinner keeps its default
			// first entry, close.
			if (!TextUtils.isEmpty(voxMode)) {
				if (voxMode.equals("1")) {
					spinner.setSelection(1);
				} else {
					spinner.setSelection(0);
				}
			}

			container.addView(spinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(position))
					.setView(container)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)// 对话框显示内容点击后的事件处理
								{
									// The spinner position is the value sent: 0 for close and 1
									// for open, matching the order of the modes array.
									sendCommand("VOX",
											spinner.getSelectedItemPosition()
													+ "");
								}

							});
			// 创建对话框
			builder.create();
			builder.show();
		} else if (items.get(position).equals(
				getResources().getString(R.string.change_password))) {
			// Change password opens another screen instead of sending a device command.
			this.startActivity(new Intent(this, Password.class));
		}

	}

	/**
	 * Posts SendCommandByAPP with tag 1, so the reply goes to the submission branch of onResult.
	 * SN is always empty and Model always 0, and the parameter key is spelled "Paramter" as the
	 * request stands.
	 */
	private void sendCommand(String command, String paramter) {
		ServerRequest request = new ServerRequest(this,
				1, true,
				"SendCommandByAPP");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("SN", "");
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		data.put("CommandType", command);
		data.put("Model", 0);
		data.put("Paramter", paramter);
		request.setCallback(this);
		request.send(data);
	}

	/**
	 * Reads the outer items list directly, so the list must not change after setAdapter unless the
	 * adapter is told about it.
	 */
	private class SettingAdapter extends BaseAdapter {

		private Context context;

		public SettingAdapter(Context ctx) {
			context = ctx;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position rather than the label; callers wanting the text read items
			// instead.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View v, ViewGroup p) {
			RelativeLayout layout;
			// Reuses a recycled row when one is given and inflates setting_item only when none
			// exists.
			if (v == null) {
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.setting_item, p, false);
			} else {
				layout = (RelativeLayout) v;
			}
			TextView textView_name = (TextView) layout
					.findViewById(R.id.textView_name);

			textView_name.setText(items.get(position));

			return layout;

		}

	}

	@Override
	public void onResult(String method, int tag, String text) {
		// Tag 0 is the settings load. Fields change only when state is 0. sos1, sos2, centerPhone
		// and uploadTime are required: if any is missing, getString throws, the exception is
		// logged and the remaining fields keep their old values.
		if (tag == 0) {
			try {
				JSONObject obj = new JSONObject(text);
				if (obj.getInt("state") == 0) {
					sosNumber1 = obj.getString("sos1");
					sosNumber2 = obj.getString("sos2");
					centerNumber = obj.getString("centerPhone");
					// An empty uploadTime leaves the previous value, so parseInt never sees an
					// empty string.
					if(obj.getString("uploadTime").length()>0){
						uploadTime = Integer.parseInt(obj.getString("uploadTime"));
					}
					// TIM and VOX are optional keys. When a reply lacks them, the previous values
					// are kept.
					if(obj.has("TIM")){
						intelligentTime=obj.getString("TIM");
					}
					if(obj.has("VOX")){
						voxMode=obj.getString("VOX");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (tag == 1) {
			// Tag 1 carries either a negative error code or the new command id. Example: "-2"
			// shows the offline toast and starts nothing, while "1234" starts polling for command
			// 1234.
			if (text.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (text.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (text.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (text.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (text.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else {
				// The progress dialog goes up first, so progressDialog is non-null while the
				// command is pending.
				this.showProgressHandler.sendEmptyMessage(0);
				// Only one command is watched at a time. A new accepted command cancels the
				// earlier command's timeout.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				// The local copy lets the task compare itself with the field later. This tells an
				// expired timer apart from one that a newer command has replaced.
				final Timer commandTimer = timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// This task runs on the Timer's own thread, so the timeout is handled on the
						// main thread, where the toast and the timer field belong.
						runOnUiThread(new Runnable() {
							public void run() {
								// A newer command's timer is left alone. A non-null dialog means no
								// reply or failure has dismissed it yet, so the command is still
								// pending and this timeout applies.
								if (timer == commandTimer) {
									if (progressDialog != null) {
										Toast.makeText(Setting.this,
												R.string.commandsendtimeout, 3000).show();
										dismissProgressHandler.sendEmptyMessage(0);
									}
									timer = null;
								}
							}
						});
						// Cancelling from inside its own task ends this Timer's thread once the
						// single run is over.
						commandTimer.cancel();
					}
				};
				// The 50-second (5000 × 10 ms) guard covers the three 5-second-spaced polls plus
				// their network time.
				timer.schedule(task, 5000 * 10);

				// Set before the first poll goes out, so the tag 2 branch counts this poll as
				// attempt 1.
				commandAttempts = 1;
				commandId = Integer.parseInt(text);
				// The first poll follows a 5-second pause, without holding up the main thread.
				this.sendCommandHandler.sendEmptyMessageDelayed(0, 5000);
			}

		} else if (tag == 2) {
			try {
				JSONObject obj = new JSONObject(text);
				int state = obj.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet. Example: attempts 1 and
					// 2 each schedule another poll 5 seconds later, and a third unanswered reply
					// ends with the timeout toast.
					int isResponse = obj.getInt("isResponse");
					if (isResponse == 0) {
						// Without this limit, polling would go on for as long as the device stays
						// silent.
						if (commandAttempts < 3) {
							commandAttempts++;
							this.sendCommandHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							Toast.makeText(this, R.string.commandsendtimeout,
									3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						// The device answered. Cancelling the timer keeps the 50-second task from
						// showing a late timeout toast, and the refresh reloads the settings it
						// may have changed.
						Toast.makeText(this, R.string.commandsendsuccess, 3000)
								.show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						this.refreshHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
