/*
 * Serves as the main screen after login: it keeps the Alert service running, lays out a grid of
 * feature buttons over two swipeable pages, and shows the selected device's status in the title
 * bar. Each onResume rebuilds the menu from the session and device list. It then starts a thread
 * that every ten seconds posts to statusHandler, which sends a GetDeviceStatus request; the reply
 * comes back to onResult as requestType 0. onPause interrupts that thread, so polling runs only
 * while the screen is in front. Logout and exit both stop the Alert service first; logout then
 * returns to Login, and exit kills the process.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.MenuItem;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;
import com.fw.gps.xinmai.ysd.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener so horizontal flings flip between the menu pages. It implements
 * RequestCallback so server replies for the status poll (type 0), command sends (type 1) and the
 * yinshen toggle (type 2) all arrive in onResult.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Home extends Activity implements OnGestureListener, ServerRequest.RequestCallback{
    /**
     * Set by buildMenu only when it lays out an item whose title is R.string.online; lockButton
     * and lockText are bound the same way for R.string.lock.
     */
    private TextView onlineText;
    private Button onlineButton;
    TextView titleView;
    LinearLayout alarmLayout;
    TextView alarmText;
    LinearLayout leftPage;
    LinearLayout rightPage;
    /**
     * Cleared and refilled by every buildMenu call; entries with textRes 0 are blank padding
     * cells.
     */
    private List<MenuItem> menuItems;
    private ViewFlipper viewFlipper;
    private GestureDetector gestureDetector;
    private Button lockButton;
    private TextView lockText;
    /**
     * Read either from the selected device's JSON entry or from the session. Model 110 adds the
     * lock item, and voiceFlag 1 adds the audio item. If no device entry matches, both keep the
     * values from the previous build, which are 0 at first.
     */
    private int deviceModel;
    /**
     * Set from the status reply's yinshen field, where anything but "0" is true, and flipped when
     * a type-2 request returns "1".
     */
    private boolean yinshenFlag;
    private int voiceFlag;
    /**
     * Status polling thread; a new one is made on each onResume and interrupted in onPause.
     */
    private Thread refreshThread = null;
    private int permissionRequestCode = 1;
    /**
     * Guards checkPermissions so the request runs at most once per instance, even though onCreate
     * and every buildMenu call it.
     */
    private boolean permissionsRequested;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        gestureDetector = new GestureDetector(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        leftPage = (LinearLayout)getLayoutInflater().inflate(R.layout.home_left, null);
        rightPage = (LinearLayout)getLayoutInflater().inflate(R.layout.home_right, null);
        menuItems = new LinkedList<MenuItem>();
        titleView = (TextView) findViewById(R.id.textView_Title);
        alarmLayout = (LinearLayout) findViewById(R.id.linearlayout_alarm);
        alarmLayout.setVisibility(View.GONE);
        alarmText = (TextView) findViewById(R.id.textView_alarm);
        Intent intent = new Intent();
		intent.setClass(this, Alert.class);
        // From API 26 the service must be started as a foreground service, which then has to call
        // startForeground itself within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        checkPermissions();
    }

    /**
     * Runtime permissions exist only from API 23; below that, grants happen at install and nothing
     * is asked. Any one of the four checked permissions being missing triggers a request for all
     * six in the array, once while this screen lives.
     */
    private void checkPermissions(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionsRequested) {
            return;
        }
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)) {
            // app has not been granted the permissions; the request's own dialog pauses and
            // resumes this screen, which does not ask again
            permissionsRequested = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.VIBRATE},

                    permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int code = permissionRequestCode;
        }
    }

	/**
	 * Converts density-independent pixels to pixels, rounding half up by adding 0.5 before
	 * truncation: with density 2.625, 10 dp gives 26.25 + 0.5 = 26.75, so 26 px.
	 */
	public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;  
        return (int) (dp * density + 0.5f);  
	}

    /**
     * The layout loop treats a textRes of 0 as a blank cell, so real items need a nonzero title.
     */
    private void addMenuItem(int icon, int title, OnClickListener listener) {
        MenuItem item = new MenuItem();
        item.iconRes = icon;
        item.textRes = title;
        item.listener = listener;
        menuItems.add(item);
    }
    /**
     * Rebuilds both menu pages from scratch. It picks the device's model and voice flag, collects
     * the items in display order and pads the list to a multiple of three. It then lays the items
     * out three per row and nine per page.
     */
    private void buildMenu() {
        menuItems.clear();
        // Login type 0 looks up the selected device in the device list; other login types take
        // model and voice straight from the session.
        if(AppSession.getInstance(Home.this).getLoginType() == 0){
            for(int i = 0;i < Application.getDevices().length(); i++){
                try {
                    JSONObject jsonDevice = Application.getDevices().getJSONObject(i);
                    if(AppSession.getInstance(Home.this).getSelectedDeviceId() == jsonDevice.getInt("id")){
                        deviceModel = jsonDevice.getInt("model");
                        voiceFlag = jsonDevice.getInt("voice");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            deviceModel = AppSession.getInstance(Home.this).getDeviceModel();
            voiceFlag = AppSession.getInstance(Home.this).getDeviceVoice();
        }
        addMenuItem(R.drawable.btn_track, R.string.Tracking, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Both map types open DeviceTracking. The same flag also hides the Navigation and
				// offline map items further down.
				if(AppSession.getInstance(Home.this).getMapType() == 1){
					intent.setClass(Home.this, DeviceTracking.class);
				}else{
					intent.setClass(Home.this, DeviceTracking.class);
				}
				startActivity(intent);				
			}
		});

        addMenuItem(R.drawable.btn_history, R.string.History, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceHistory.class);
                startActivity(intent);
            }
        });

        addMenuItem(R.drawable.ic_fence, R.string.Electronic, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(Home.this, DeviceZone.class);
                startActivity(i);
            }
        });

		addMenuItem(R.drawable.ic_command, R.string.Command, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Home.this, Setting.class);
				startActivity(i);
			}
		});
        
        addMenuItem(R.drawable.ic_docked, R.string.parking, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Home.this, Parking.class);
				startActivity(i);
			}
		});

		addMenuItem(R.drawable.ic_mileage, R.string.mileage_count, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Home.this, MileageCount.class);
				startActivity(i);
			}
		});

        if(deviceModel == 110){
            addMenuItem(R.drawable.ic_lock, R.string.wllock, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Home.this, WLLock.class);
                    startActivity(intent);
                }
            });
        }
        if(voiceFlag == 1){
            addMenuItem(R.drawable.btn_recording, R.string.long_audio, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Home.this, Audio.class);
                    startActivity(intent);
                }
            });
        }
		addMenuItem(R.drawable.ic_deviceinformation, R.string.DeviceInfo, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Home.this, DeviceInfo.class);
				startActivity(i);
			}
		});

		addMenuItem(R.drawable.ic_news, R.string.DeviceMessage, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Home.this, DeviceMessage.class);
				startActivity(i);
			}
		});
		if(AppSession.getInstance(Home.this).getUserId() != 0){
			addMenuItem(R.drawable.ic_user, R.string.UserInfo, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(Home.this, UserInfo.class);
					startActivity(i);
				}
			});			
		}
		// Map type 1 drops both this item and the offline map item below. That changes the item
		// count, and so which items land on the second page.
		if(AppSession.getInstance(Home.this).getMapType() != 1){
			addMenuItem(R.drawable.ic_periphery, R.string.Navigation, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(Home.this, Navigation.class);
					startActivity(i);
				}
			});			
		}
		addMenuItem(R.drawable.ic_alarm, R.string.AlarmSetting, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Home.this, AlarmSet.class);
				startActivity(i);
			}
		});
		
		if(AppSession.getInstance(Home.this).getMapType() != 1){
			addMenuItem(R.drawable.ic_offlinemap, R.string.offlinemap, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(Home.this, OfflineMap.class);
					startActivity(i);
				}
			});				
		}

		
		// Logout asks for confirmation first; only the positive button calls logout, and the
		// negative one just closes the dialog.
		addMenuItem(R.drawable.ic_out, R.string.logout, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(Home.this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		// Pads with blank MenuItems so every row has three cells. Ten unconditional items plus up
		// to five conditional ones give 10 to 15 entries, so 10 becomes 12 and 13 becomes 15.
		while(menuItems.size() % 3 != 0){
			menuItems.add(new MenuItem());
		}

        // Both tables and the flipper are emptied before refilling because buildMenu runs on every
        // resume; without this, cells from earlier builds would pile up.
        TableLayout tableLayout = (TableLayout)leftPage.findViewById(R.id.home_tableLayout_left);
        tableLayout.removeAllViews();
        viewFlipper.removeAllViews();
        // The left page is always added first; the right one is added after the loop.
        viewFlipper.addView(leftPage);

		TableRow row = null;

		// i % 3 == 0 starts a new row and i == 9 switches to the right table. For 13 items padded
		// to 15, indices 0–8 fill three left rows and 9–14 fill two right rows.
		for(int i = 0; i < menuItems.size(); i++){
            // items after the first nine go on the second page
            if(i == 9){
                tableLayout = (TableLayout)rightPage.findViewById(R.id.home_tableLayout_right);
                tableLayout.removeAllViews();
            }
			if(i % 3 == 0){
				row = new TableRow(this);
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				rowParams.weight = 1;
                // Rows after the first on each page get a 10 dp top gap. i == 9 is excluded
                // because it opens the right page, so the gap appears at i = 3, 6 and 12.
                if(i/3 > 0 && i != 9){
                    rowParams.setMargins(0, dpToPx(Home.this, 10), 0, 0);
                }
				row.setLayoutParams(rowParams);
				tableLayout.addView(row);
				
			}
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams tableParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			tableParams.weight = 1;
			linearLayout.setLayoutParams(tableParams);
			if(menuItems.get(i).textRes != 0){//如果有标题
				// Real items get a 60 dp icon button and a 70x20 dp label, and both fire the same
				// listener.
				Button button = new Button(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(dpToPx(Home.this, 60), dpToPx(Home.this, 60));
				param.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(param);
				button.setBackgroundResource(menuItems.get(i).iconRes);
				button.setOnClickListener(menuItems.get(i).listener);
				linearLayout.addView(button);
				
				TextView textView = new TextView(this);
				param = new LinearLayout.LayoutParams(dpToPx(Home.this, 70), dpToPx(Home.this, 20));
				param.gravity = Gravity.CENTER_HORIZONTAL;
				param.setMargins(0, dpToPx(Home.this, 5), 0, 0);
				textView.setLayoutParams(param);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextColor(Color.GRAY);
				textView.setText(menuItems.get(i).textRes);
				textView.setOnClickListener(menuItems.get(i).listener);
				
				// Keeps references to the online and lock cells so onResult can later swap their
				// icon and label.
				if(menuItems.get(i).textRes == R.string.online){
					this.onlineButton = button;
					this.onlineText = textView;
				}else if(menuItems.get(i).textRes == R.string.lock){
					this.lockButton = button;
					this.lockText = textView;
				}
				
				linearLayout.addView(textView);
			}else{//没有图片
				// A padding cell holds only an empty label with the same size and margin, filling
				// its row slot without a button.
				TextView textView = new TextView(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(dpToPx(Home.this, 70), dpToPx(Home.this, 20));
				param.gravity = Gravity.CENTER_HORIZONTAL;
				param.setMargins(0, dpToPx(Home.this, 5), 0, 0);
				textView.setLayoutParams(param);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(textView);
			}
			row.addView(linearLayout);
		}

        // At least ten items are always added, so the list is never shorter than 12 here and the
        // second page is always shown.
        if(menuItems.size() > 9){
            viewFlipper.addView(rightPage);
        }

        // Runs again after every layout, but permissionsRequested stops a second request.
        checkPermissions();
    }


    @Override
    protected void onResume() {
		super.onResume();
        buildMenu();
        titleView.setText(AppSession.getInstance(Home.this).getSelectedDeviceName());
        // The thread only posts message 0 while a device is selected (id > 0); the network call
        // itself happens in statusHandler.
        refreshThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    // Loops until interrupted: onPause's interrupt makes sleep throw, which ends
                    // run. An interrupt that arrives outside sleep leaves the flag set, so the
                    // next sleep throws right away.
                    while (true) {
                        if(AppSession.getInstance(Home.this).getSelectedDeviceId() > 0){
                            statusHandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10000);
                    }
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(refreshThread != null){
            refreshThread.interrupt();
        }
    }
	
	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread. It builds a
	 * type-0 GetDeviceStatus request with the selected device, time zone, warning filter and the
	 * locale's language code.
	 */
	private Handler statusHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                ServerRequest r = new ServerRequest(Home.this, 0, null, "GetDeviceStatus");
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("DeviceID", AppSession.getInstance(Home.this).getSelectedDeviceId());
                parameters.put("TimeZones", AppSession.getInstance(Home.this).getTimeZone());
                parameters.put("FilterWarn", AppSession.getInstance(Home.this).getFilterWarn());
                parameters.put("Language",getResources().getConfiguration().locale.getLanguage());
                r.setCallback(Home.this);
                r.send(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };


	/**
	 * Dispatches on requestType: 0 is the status poll, 2 the yinshen toggle and 1 a command reply.
	 * A JSONException from a missing key ends handling early and is only printed.
	 */
	@Override
	public void onResult(String method, int requestType, String result) {
		try {
			if(requestType == 0){
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if(state == 0){//成功返回
                    com.fw.gps.model.DeviceInfo info = new com.fw.gps.model.DeviceInfo();
                    String desc = "";
                    int statusFlag;
                    // status is either a bare number or "flag-text". "2-abc" gives flag 2 and desc
                    // "abc", while "2-" gives flag 2 and an empty desc because split drops
                    // trailing empty strings.
                    if(jsonObject.getString("status").indexOf("-") >= 0){
                        String[] arr = jsonObject.getString("status").split("-");
                        statusFlag = Integer.parseInt(arr[0]);
                        if(arr.length > 1)
                            desc = arr[1];
                    }else{
                        statusFlag = jsonObject.getInt("status");
                    }
                    String status = "";
					// An unknown flag leaves status empty, so the title shows just the device name
					// followed by a space.
					switch (statusFlag) {
					case 0://未启用
                        status = getResources().getString(R.string.notenabled) + " "+ desc;
						break;
					case 1://运动
                        status = getResources().getString(R.string.movement) + " " + desc;
						break;
					case 2://静止
                        status = getResources().getString(R.string.stationary) + " " + desc;
						break;
					case 3://离线
                        status = getResources().getString(R.string.offline) + " " + desc;
						break;
					case 4://欠费
                        status = getResources().getString(R.string.arrears) + " "+ desc;
						break;
					}
                    if(jsonObject.has("yinshen")){
                        yinshenFlag = !(jsonObject.getString("yinshen").equals("0"));
                    }
					titleView.setText(AppSession.getInstance(Home.this).getSelectedDeviceName() + " " + status);
                    // A reply without warnTxt throws at this check and leaves the banner's
                    // visibility as it was. A non-empty warnTxt shows the banner with warnTime
                    // before the text.
                    if(jsonObject.getString("warnTxt") != null && jsonObject.getString("warnTxt").length() > 0){
                        alarmLayout.setVisibility(View.VISIBLE);
                        alarmText.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
                    }else{
                        alarmLayout.setVisibility(View.GONE);
                    }
				}else if(state == 3001){
					logout();
				}
			}else if(requestType == 2){
                if(result.equals("1")){
                    yinshenFlag = !yinshenFlag;
                }
            }else if(requestType == 1){//发送指令回调
                // Codes -1 to -5 each show their own failure toast; any other reply counts as
                // success and flips the lock cell between lock and unlock.
                if(result.equals("-1")){
                    Toast.makeText(Home.this, R.string.device_notexist, 3000).show();
                }else if(result.equals("-2")){
                    Toast.makeText(Home.this, R.string.device_offline, 3000).show();
                }else if(result.equals("-3")){
                    Toast.makeText(Home.this, R.string.command_send_failed, 3000).show();
                }else if(result.equals("-4")){
                    Toast.makeText(Home.this, R.string.command_invalid, 3000).show();
                }else if(result.equals("-5")){
                    Toast.makeText(Home.this, R.string.commandsave, 3000).show();
                }else{//发送成功
                    if(lockButton.getText().toString().equals(this.getString(R.string.lock))){
                        lockButton.setBackgroundResource(R.drawable.ic_unlock);
                        lockText.setText(R.string.unlock);
                    }else{
                        lockButton.setBackgroundResource(R.drawable.ic_lock);
                        lockText.setText(R.string.lock);
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	   @Override 
	   public boolean onKeyDown(int keyCode, KeyEvent event) 
	   { 
	        // Only the first back key event opens the exit dialog; auto-repeated events from a
	        // held key go to the default handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	        { 
	             confirmExit();
	             return true; 
	        } 
	        return super.onKeyDown(keyCode, event);
	   } 
	
	   /**
	    * Confirming stops the Alert service by explicit intent and then kills the app's own
	    * process.
	    */
	   protected void confirmExit() {  
	        Builder builder = new Builder(Home.this);  
	        builder.setMessage(R.string.sure_to_exit);
	        builder.setTitle(R.string.notice);  
	        builder.setPositiveButton(R.string.confirm,  
	                new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                        dialog.dismiss();  
							Intent intent = new Intent(Home.this, Alert.class);
							intent.setPackage(getPackageName());
							stopService(intent);
							android.os.Process.killProcess(android.os.Process.myPid());
	                        System.exit(0);
	                    }  
	                });  
	  
	        builder.setNegativeButton(R.string.cancel,  
	                new android.content.DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                        dialog.dismiss();  
	                    }  
	                });  
	  
	        builder.create().show();  
	    }
	   
	   /**
	    * Stops the Alert service, opens Login and finishes Home, so pressing back from Login does
	    * not return here.
	    */
	   private void logout(){
			Intent intent = new Intent(Home.this, Alert.class);
			intent.setPackage(getPackageName());
			stopService(intent);
			Intent i = new Intent();
			i.setClass(Home.this, Login.class);
			startActivity(i);
			finish();	   
	   }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by child views reach the gesture detector, which calls onFling for
        // swipes.
        return gestureDetector.onTouchEvent(event);
    }
    @Override
    public boolean onDown(MotionEvent e) {
        // Reports the down event as handled so the gesture goes on to the detector's fling check.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        //touch left
        if(e1.getX() - e2.getX() > 100){
            // Swipes are judged only by horizontal distance over 100 px, and velocity is ignored.
            // Starting at x=400 and ending at x=250 gives 150, so showNext runs; the reverse swipe
            // runs showPrevious.
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_left_out));
            viewFlipper.showNext();
            return true;
            //touch right
        }else if(e1.getX() - e2.getX() < -100){
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this, R.anim.push_right_out));
            viewFlipper.showPrevious();
            return true;
        }
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
