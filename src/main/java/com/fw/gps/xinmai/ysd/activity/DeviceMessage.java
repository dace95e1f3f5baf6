/*
 * Lists warning messages for the device selected in AppSession, 30 per page. Further pages load as
 * the user scrolls to the end, refresh reloads from page 1, and a long press deletes a message
 * after confirmation. Both server calls report to onResult, which tells them apart by request
 * code: 0 for a GetWarnList page, which is appended to messages, and 2 for
 * ClearExceptionMessageByID, which removes the row at selectedPosition. isLoading is set when a
 * page is requested and cleared by the next reply of either kind, and the scroll listener only
 * loads while it is clear.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.ExceptionMessage;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements ServerRequest.RequestCallback {

    private ListView messageListView;
    private MessageAdapter adapter;

    /**
     * All pages loaded so far, in arrival order; adapter rows and selectedPosition index into it.
     */
    private List<ExceptionMessage> messages;
    /**
     * One-based number of the last page requested; loadMessages sends it as PageNo.
     */
    private int pageNo = 1;
    /**
     * Page count from the last reply's resSize; it stays 0 until the first page arrives, which
     * blocks scroll loading before then.
     */
    private int totalPages;
    /**
     * Index one past the last visible row, written by onScroll and compared with the row count
     * when scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * Row chosen for deletion, or -1 when no delete is pending.
     */
    private int selectedPosition = -1;
    private boolean isLoading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicemessage);

        messages = new LinkedList<ExceptionMessage>();
        messageListView = (ListView) findViewById(R.id.listView);
        adapter = new MessageAdapter(this);

        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        messageListView.setAdapter(adapter);
        messageListView.setCacheColorHint(0);
        messageListView.setTextFilterEnabled(true);
        messageListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        // load the next page once the end of the list is reached
                        if (lastVisiblePosition == adapter.getCount()) {
                            if (pageNo < totalPages && !isLoading) {
                                pageNo++;
                                loadMessages();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastVisiblePosition = firstVisibleItem + visibleItemCount;
            }
        });

        findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh starts again from page 1 and does not check isLoading. A delete still
                // pending no longer removes a row by its old index.
                messages.clear();
                adapter.notifyDataSetChanged();
                selectedPosition = -1;
                pageNo = 1;
                loadMessages();
            }
        });

        messageListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Saved so the confirm button and the later server reply both refer to this row.
                selectedPosition = position;
                AlertDialog dialog = new AlertDialog.Builder(DeviceMessage.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.sure_to_delete)
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ServerRequest request = new ServerRequest(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
                        HashMap<String, Object> rData = new HashMap<String, Object>();
                        // Login type 0 identifies the request by user id and any other type by the
                        // selected device id; the type itself goes along as TypeID.
                        if (AppSession.getInstance(DeviceMessage.this).getLoginType() == 0) {
                            rData.put("ID", AppSession.getInstance(DeviceMessage.this).getUserId());
                        } else {
                            rData.put("ID", AppSession.getInstance(DeviceMessage.this).getSelectedDeviceId());
                        }
                        rData.put("TypeID", AppSession.getInstance(DeviceMessage.this).getLoginType());
                        // The message id is read at the saved row when confirm is pressed, not at
                        // the long press.
                        rData.put("ExceptionID", messages.get(selectedPosition).id);
                        request.setCallback(DeviceMessage.this);
                        request.send(rData);
                        dialog.dismiss();
                    }
                });
                dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        loadMessages();
    }

    /**
     * Requests page pageNo of up to 30 warnings for the selected device, as request code 0 with
     * progress shown, passing the session time zone and the device language; callers set pageNo
     * before calling.
     */
    private void loadMessages() {
        isLoading = true;
        ServerRequest request = new ServerRequest(this, 0, true, "GetWarnList");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("ID", AppSession.getInstance(this).getSelectedDeviceId());
        data.put("PageNo", pageNo);
        data.put("PageCount", 30);
        data.put("TypeID", 1);
        data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
        String lang = getResources().getConfiguration().locale
                .getLanguage();
        data.put("Language", lang);
        request.setCallback(this);
        request.send(data);
    }

    private class MessageAdapter extends BaseAdapter {

        private Context context;

        public MessageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout item = null;
            if (convertView != null) {
                item = (RelativeLayout) convertView;
            } else {
                // Recycled rows are reused, so each of the three texts has its color set in both
                // branches.
                item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
            }
            TextView nameTv = (TextView) item.findViewById(R.id.list_item_textView_Name);
            nameTv.setText(messages.get(position).name);
            // Read messages are gray and unread ones black, the same for name, warning text and
            // time.
            if(messages.get(position).read){
                nameTv.setTextColor(Color.rgb(96, 96, 96));
            }else{
                nameTv.setTextColor(Color.rgb(0, 0, 0));
            }
            TextView msgTv = (TextView) item.findViewById(R.id.list_item_textView_Status);
            msgTv.setText(messages.get(position).warn);
            if(messages.get(position).read){
                msgTv.setTextColor(Color.rgb(96, 96, 96));
            }else{
                msgTv.setTextColor(Color.rgb(0, 0, 0));
            }
            TextView timeTv = (TextView) item.findViewById(R.id.list_item_textView_SendTime);
            timeTv.setText(messages.get(position).createDate);
            if(messages.get(position).read){
                timeTv.setTextColor(Color.rgb(96, 96, 96));
            }else{
                timeTv.setTextColor(Color.rgb(0, 0, 0));
            }
            return item;
        }
    }

    @Override
    public void onResult(String method, int code, String result) {
        // Cleared before checking the code, so a delete reply also clears it.
        isLoading = false;
        if (code == 0) {
            try {
                JSONObject json = new JSONObject(result);
                int state = json.getInt("state");
                if (state == 0) {
                    JSONArray array = json.getJSONArray("arr");
                    // number of pages of 30 messages, rounded up
                    totalPages = (json.getInt("resSize") + 30 - 1) / 30;
                    for (int i = 0, size = array.length(); i < size; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        ExceptionMessage info = new ExceptionMessage();
                        info.id = obj.getInt("id");
                        info.createDate = obj.getString("createDate");
                        info.deviceDate = obj.getString("deviceDate");
                        info.name = obj.getString("name");
                        info.warn = obj.getString("warn");
                        // Appended, so each page follows the ones before it; deviceDate is stored
                        // but the adapter does not show it.
                        messages.add(info);
                    }
                    adapter.notifyDataSetChanged();
                } else if (state == 2002) {
                    Toast.makeText(DeviceMessage.this, R.string.no_result, 3000).show();
                } else {
                    Toast.makeText(DeviceMessage.this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (code == 2) {
            // The local entry is removed by the index saved at the long press once the server has
            // deleted it, unless a refresh has cleared the list since.
            try {
                if (new JSONObject(result).getInt("state") == 0 && selectedPosition >= 0) {
                    messages.remove(selectedPosition);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reset after every delete reply, success or not, so another delete needs a new long
            // press.
            selectedPosition = -1;
        }
    }
}
