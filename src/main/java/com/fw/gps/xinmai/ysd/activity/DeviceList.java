/*
 * Shows the account's devices in a list with three tabs: all devices, status 1 or 2, and every
 * other status. Tapping a row publishes that device as the current one. The list is built from the
 * app-wide device cache held by Application. When that cache is empty, selectTab asks the server
 * with GetDeviceList; onResult stores the reply in the cache and posts to refreshHandler, which
 * reruns selectTab for the current tab. Tapping a row copies its fields into AppSession,
 * broadcasts its id and redraws so the adapter can highlight it, and the back key asks before
 * ending the process.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;
import com.fw.gps.xinmai.ysd.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements OnClickListener, ServerRequest.RequestCallback {

    private Button allButton;
    private Button onlineButton;
    private Button offlineButton;
    private ListView deviceListView;
    private DeviceListAdapter deviceAdapter;
    ImageButton refreshButton;

    /**
     * Rows currently shown, a filtered view over the cached array; selectTab empties and refills
     * it, and both the adapter and the item click listener index into it by position.
     */
    private List<JSONObject> devices;
    /**
     * User id the list was last fetched for; it starts at 0, so the first onResume after onCreate
     * fetches again for any nonzero id.
     */
    private int lastUserId;
    /**
     * Current tab: 0 all, 1 status 1 or 2, 2 any other status; refreshHandler reuses it to rebuild
     * the same tab after a fetch.
     */
    private int tabIndex = 0;
    private ImageButton searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicelist);

        allButton = (Button) findViewById(R.id.button_all);
        onlineButton = (Button) findViewById(R.id.button_online);
        offlineButton = (Button) findViewById(R.id.button_offline);
        searchButton = (ImageButton) findViewById(R.id.button_right);
        refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
        // User type 1 gets a search screen on the right button, a user list on the left button and
        // a separate refresh button; any other type uses the right button as refresh and hides the
        // left one.
        if (AppSession.getInstance(this).getUserType()==1){
            searchButton.setImageResource(R.drawable.search);
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceList.this, SearchDevice.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceList.this, UserList.class);
                    startActivity(intent);
                }
            });
            refreshButton.setVisibility(View.VISIBLE);
            // Passing true shows progress for this reload the user asked for, unlike the silent
            // fetches from selectTab and onResume.
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDeviceList(true);
                }
            });
        }else {
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDeviceList(true);
                }
            });
            findViewById(R.id.btn_left).setVisibility(View.GONE);
        }
        allButton.setOnClickListener(this);
        onlineButton.setOnClickListener(this);
        offlineButton.setOnClickListener(this);
        devices = new LinkedList<JSONObject>();

        deviceListView = (ListView) findViewById(R.id.listView);
        deviceAdapter = new DeviceListAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setCacheColorHint(0);
        deviceListView.setTextFilterEnabled(true);
        deviceListView.setCacheColorHint(0);
        deviceListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // position indexes the filtered devices list, which is what the adapter shows. A
                    // missing key throws and skips the broadcast, but setters that already ran
                    // keep their new values.
                    AppSession.getInstance(DeviceList.this).setSelectedDeviceId(devices.get(position).getInt("id"));
                    AppSession.getInstance(DeviceList.this).setSelectedDeviceName(devices.get(position).getString("name"));
                    AppSession.getInstance(DeviceList.this).setSendCommand(devices.get(position).getString("sendCommand"));
                    AppSession.getInstance(DeviceList.this).setDeviceModel(devices.get(position).getInt("model"));
                    AppSession.getInstance(DeviceList.this).setDeviceVoice(devices.get(position).getInt("voice"));
                    Intent intent = new Intent();
                    // Receivers registered for this action get the chosen id in the deviceId
                    // extra.
                    intent.setAction("com.fw.gps.device");
                    intent.putExtra("deviceId", devices.get(position).getInt("id"));
                    sendBroadcast(intent);
                    // Redraws so getView moves the orange highlight to the newly selected id.
                    deviceAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds the first view from the cache, or starts a silent fetch if nothing is cached yet.
        selectTab(0);
    }

    @Override
    public void onClick(View v) {
        if (v == allButton) {
            selectTab(0);
        } else if (v == onlineButton) {
            selectTab(1);
        } else if (v == offlineButton) {
            selectTab(2);
        }
    }

    /**
     * Resets all three tab styles, marks the chosen one, then refills devices from the cache in
     * cache order. A JSONException, such as a missing status key, stops the loop and keeps the
     * rows added so far, and the adapter is still notified after the catch.
     */
    private void selectTab(int selectIndex) {
        // Cleared first, so while a fetch is pending the list shows empty.
        devices.clear();
        tabIndex = selectIndex;
        allButton.setBackgroundResource(R.drawable.list_tab);
        onlineButton.setBackgroundResource(R.drawable.list_tab);
        offlineButton.setBackgroundResource(R.drawable.list_tab);

        allButton.setTextColor(Color.rgb(0, 0, 0));
        onlineButton.setTextColor(Color.rgb(0, 0, 0));
        offlineButton.setTextColor(Color.rgb(0, 0, 0));

        switch (tabIndex) {
            case 0:
                allButton.setBackgroundResource(R.drawable.list_tab2);
                allButton.setTextColor(Color.rgb(255, 255, 255));
                break;
            case 1:
                onlineButton.setBackgroundResource(R.drawable.list_tab2);
                onlineButton.setTextColor(Color.rgb(255, 255, 255));
                break;
            case 2:
                offlineButton.setBackgroundResource(R.drawable.list_tab2);
                offlineButton.setTextColor(Color.rgb(255, 255, 255));
                break;

            default:
                break;
        }

        try {

            JSONArray list = Application.getDevices();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject info = list.getJSONObject(i);
                    // status is either a plain number or "status-extra"
                    int status = 0;
                    if (info.getString("status").indexOf("-") >= 0) {
                        String[] statusParts = info.getString("status").split("-");
                        // Only the part before the first dash decides the tab, so "1-45" gives 1
                        // and shows under tabs 0 and 1, while "3" shows under tabs 0 and 2.
                        status = Integer.parseInt(statusParts[0]);
                    } else {
                        status = info.getInt("status");
                    }
                    switch (selectIndex) {
                        case 0:
                            devices.add(info);
                            break;
                        case 1:
                            if (status == 1 || status == 2) {
                                devices.add(info);
                            }
                            break;
                        case 2:
                            if (status == 1 || status == 2) {
                            } else {
                                devices.add(info);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Nothing cached, so this fetches without progress; the reply reaches onResult and
                // then refreshHandler, which calls this method again with the cache filled.
                requestDeviceList(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for the whole list at once, as page 1 of up to 10000 entries for the current user, in
     * the device's language; the reply goes to onResult.
     */
    private void requestDeviceList(boolean showProgress) {
        ServerRequest request = new ServerRequest(DeviceList.this, 1, showProgress, "GetDeviceList");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("ID", AppSession.getInstance(DeviceList.this).getUserId());
        data.put("PageNo", 1);
        data.put("PageCount", 10000);
        data.put("TypeID", 0);
        data.put("IsAll", true);
        data.put("Language", getResources().getConfiguration().locale.getLanguage());
        request.setCallback(this);
        request.send(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press of a repeat opens the dialog. Other keys get the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm stops the Alert service, then kills this process and calls System.exit; cancel only
     * closes the dialog and the activity stays as it was.
     */
    protected void showExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.sure_to_exit);
        dialogBuilder.setTitle(R.string.notice);
        dialogBuilder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent service = new Intent();
                        service.setClass(DeviceList.this, Alert.class);
                        stopService(service);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
        dialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * Reads neither method nor code, since this activity sends only GetDeviceList. State 0 stores
     * both the array and the raw reply in Application, so later selectTab calls read it. Any other
     * state shows an error toast and leaves the cache as it was. A reply that is not valid JSON is
     * only logged.
     */
    @Override
    public void onResult(String method, int code, String result) {
        try {
            JSONObject json = new JSONObject(result);
            int state = json.getInt("state");
            if (state == 0) {
                ((Application) getApplication()).setDevices(json.getJSONArray("arr"), result);
                // The rebuild goes through refreshHandler, which was created along with the
                // activity and so runs selectTab on that thread's message queue.
                refreshHandler.sendEmptyMessage(0);
            } else {
                Toast.makeText(DeviceList.this, R.string.getdataerror, 3000).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws rows straight from devices by position; getCount follows the list, so every change to
     * devices needs a notifyDataSetChanged before the list view next lays out.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private Context context;

        public DeviceListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {

            // A recycled row is reused when given, otherwise a new one is inflated; that is why
            // every branch below sets both the background and the text colors, overwriting what
            // the recycled row showed.
            RelativeLayout item = null;
            if (v != null) {
                item = (RelativeLayout) v;
            } else {
                item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.devicelist_item, vg, false);
            }
            try {

                // The device whose id AppSession holds as selected gets an orange background, all
                // others white.
                if (devices.get(i).getInt("id") == AppSession.getInstance(DeviceList.this).getSelectedDeviceId()) {
                    item.setBackgroundColor(Color.rgb(255, 117, 0));
                } else {
                    item.setBackgroundColor(Color.WHITE);
                }
                TextView nameTextView = (TextView) item.findViewById(R.id.devicelist_item_textView_name);
                nameTextView.setText(devices.get(i).getString("name"));
                TextView statusTextView = (TextView) item.findViewById(R.id.devicelist_item_textView_status);
                int status = 0;
                String strSpeed = "";
                // Text after the dash is shown after the status label, so "1-45" shows the
                // movement label, a space and 45, while "3" shows the offline label and a trailing
                // space. Statuses outside 0 to 4 show only the text after the dash, or nothing.
                if (devices.get(i).getString("status").indexOf("-") >= 0) {
                    String[] statusParts = devices.get(i).getString("status").split("-");
                    status = Integer.parseInt(statusParts[0]);
                    if (statusParts.length > 1) {
                        strSpeed = statusParts[1];
                    }
                } else {
                    status = devices.get(i).getInt("status");
                }
                switch (status) {
                    case 0:
                        String noenabled = getResources().getString(R.string.notenabled);
                        strSpeed = noenabled + " " + strSpeed;
                        break;
                    case 1:
                        String running = getResources().getString(R.string.movement);
                        strSpeed = running + " " + strSpeed;
                        break;
                    case 2:
                        String stop = getResources().getString(R.string.stationary);
                        strSpeed = stop + " " + strSpeed;
                        break;
                    case 3:
                        String offline = getResources().getString(R.string.offline);
                        strSpeed = offline + " " + strSpeed;
                        break;
                    case 4:
                        String arrears = getResources().getString(R.string.arrears);
                        strSpeed = arrears + " " + strSpeed;
                        break;
                }
                statusTextView.setText(strSpeed);

                // Status 1 is green, 2 blue, and any other value gray; 1 and 2 are also the
                // statuses tab 1 keeps.
                if (status == 1) {
                    nameTextView.setTextColor(Color.GREEN);
                    statusTextView.setTextColor(Color.GREEN);
                } else if (status == 2) {
                    nameTextView.setTextColor(Color.BLUE);
                    statusTextView.setTextColor(Color.BLUE);
                } else {
                    nameTextView.setTextColor(Color.GRAY);
                    statusTextView.setTextColor(Color.GRAY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

    }

    /**
     * Bound to the looper of the thread that created the activity; catching every exception keeps
     * a failed rebuild from escaping into that loop.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                selectTab(tabIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        int userId = AppSession.getInstance(DeviceList.this).getUserId();
        if (lastUserId != userId) {
            lastUserId = userId;
            requestDeviceList(false);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
    }
}
