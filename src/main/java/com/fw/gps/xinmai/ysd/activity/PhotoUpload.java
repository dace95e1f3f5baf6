/*
 * Lets the user fill four photo slots for the selected device and send them to the server. On
 * creation two ServerRequest calls run: code 0 fetches the existing image URLs, which imageHandler
 * shows, and code 1 fetches the device serial number that the upload URL needs. Tapping a slot
 * starts the camera, then the crop screen, then scales the crop and saves it; the saved path goes
 * in that slot's photoPath field. Submit marks slots with no new local file as done and starts
 * uploadRunnable on a worker thread. That thread uploads the pending slots one at a time and
 * reports progress to uploadHandler with message codes 16 to 19.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.d_2;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ImageLoadCallback;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUpload extends Activity implements View.OnClickListener, ServerRequest.RequestCallback {
	private Button backButton, submitButton;
	private Uri photoUri;
	private ImageView photoView1,photoView2,photoView3,photoView4;
	/**
	 * photoPathN is the local file chosen for slot N, and only it is uploaded. imageUrlN is the
	 * server copy, and it only counts toward the all-four-slots check on submit.
	 */
	private String photoPath1,photoPath2,photoPath3,photoPath4,imageUrl1,imageUrl2,imageUrl3,imageUrl4,deviceSn;
	private Dialog progressDialog;
	/**
	 * uploadDoneN is written by startUpload on the main thread and read and set by the upload
	 * thread. A slot with no local file starts as done, so the thread skips it.
	 */
	private boolean hasNewPhotos,uploadDone1,uploadDone2,uploadDone3,uploadDone4;
	private Thread uploadThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoupload);
		photoView1=(ImageView)findViewById(R.id.iv1);
		photoView2=(ImageView)findViewById(R.id.iv2);
		photoView3=(ImageView)findViewById(R.id.iv3);
		photoView4=(ImageView)findViewById(R.id.iv4);
		backButton = (Button) findViewById(R.id.button_back);
		submitButton=(Button)findViewById(R.id.btnSubmit);
		photoView1.setOnClickListener(this);
		photoView2.setOnClickListener(this);
		photoView3.setOnClickListener(this);
		photoView4.setOnClickListener(this);
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		loadDeviceImages();
		loadDeviceDetail();
	}
	
	private void loadDeviceImages(){
		ServerRequest req = new ServerRequest(this, 0, null, "GetDeviceAnzhuangImg");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppSession.getInstance(PhotoUpload.this).getSelectedDeviceId());
		req.setCallback(this);
		req.send(param);
	}
	
	private void loadDeviceDetail(){
		ServerRequest req = new ServerRequest(this, 1, null, "GetDeviceDetail");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppSession.getInstance(PhotoUpload.this).getSelectedDeviceId());
		param.put("TimeZones", AppSession.getInstance(PhotoUpload.this).getTimeZone());
		req.setCallback(this);
		req.send(param);
	}
	
	@Override
	public void onResult(String method, int requestCode, String result) {
        if(!TextUtils.isEmpty(result)){
        	if(requestCode==0){
        		try {
    				JSONObject resultObj=new JSONObject(result);
					int state=resultObj.getInt("state");
					if(state == 0){
						imageUrl1 = resultObj.getString("img1");
						imageUrl2 = resultObj.getString("img2");
						imageUrl3=resultObj.getString("img3");
						imageUrl4 = resultObj.getString("img4");
						// Posting to imageHandler does the view updates in its handleMessage
						// rather than in this callback.
						imageHandler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}else if(requestCode==1){
        		try {
    				JSONObject resultObj=new JSONObject(result);
					int state=resultObj.getInt("state");
					if(state == 0){
						deviceSn = resultObj.getString("sn");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
	}
	
	/**
	 * Remembers which slot the capture was started for, because the camera and crop results only
	 * carry a request code. onActivityResult and saveBitmap read it to pick the field and view.
	 */
	private int selectedSlot;
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.button_back:
			finish();
			break;
		case R.id.btnSubmit:
			boolean hasPhoto1 = !(photoPath1==null && TextUtils.isEmpty(imageUrl1));
			boolean hasPhoto2 = !(photoPath2==null && TextUtils.isEmpty(imageUrl2));
			boolean hasPhoto3 = !(photoPath3==null && TextUtils.isEmpty(imageUrl3));
			boolean hasPhoto4 = !(photoPath4==null && TextUtils.isEmpty(imageUrl4));
			
			// Every slot must have either a new local file or a URL from the server, or the toast
			// is shown and nothing is uploaded.
			if ((photoPath1==null && TextUtils.isEmpty(imageUrl1)) || (photoPath2==null && TextUtils.isEmpty(imageUrl2)) || 
					(photoPath3==null && TextUtils.isEmpty(imageUrl3)) || (photoPath4==null && TextUtils.isEmpty(imageUrl4))){ 
						Toast.makeText(PhotoUpload.this,R.string.photo_empty, Toast.LENGTH_SHORT).show();
						return;
			}
			if(hasPhoto1 || hasPhoto2 || hasPhoto3 || hasPhoto4)
				startUpload();
			break;
		case R.id.iv1:
			selectedSlot = 1;
			takePhoto(selectedSlot);
			break;
		case R.id.iv2:
			selectedSlot = 2;
			takePhoto(selectedSlot);
			break;
		case R.id.iv3:
			selectedSlot = 3;
			takePhoto(selectedSlot);
			break;
		case R.id.iv4:
			selectedSlot = 4;
			takePhoto(selectedSlot);
			break;
		}
	}
	
	/**
	 * If no slot has a new file, all four flags start true. The thread then skips its loop and
	 * only sends 19 and 17, and 17 shows no toast because hasNewPhotos is false.
	 */
	private void startUpload(){
		hasNewPhotos = false;
		uploadDone1 = uploadDone2 = uploadDone3 = uploadDone4 = false;
		uploadThread = new Thread(uploadRunnable);
		if(photoPath1 == null)
			uploadDone1 = true;
		else
			hasNewPhotos = true;
		if(photoPath2 == null)
			uploadDone2 = true;
		else
			hasNewPhotos = true;
		if(photoPath3 == null)
			uploadDone3 = true;
		else
			hasNewPhotos = true;
		if(photoPath4 == null)
			uploadDone4 = true;
		else
			hasNewPhotos = true;
		uploadThread.start();
	}
	
	private void takePhoto(int number){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
		// The camera writes to <external storage>/AKSH/<slot>.jpg, so slot 2 goes to AKSH/2.jpg
		// and a new shot replaces the old one. The URI is kept in photoUri because
		// onActivityResult passes that field, not the returned intent, to the crop step.
		String appRoot = Environment.getExternalStorageDirectory().toString() + "/AKSH/";
		String fileName = number+".jpg";
		File file = null;
		File appDir=new File(appRoot);
		if(!appDir.exists()){  
			appDir.mkdirs();  
		}  
		file = new File(appRoot, fileName);
		photoUri = Uri.fromFile(file);// 获取拍照保存到SD卡的路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // 照相保存地址
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 视频画面质量，0最低，1最高
		// Request code 1 sends the result to the camera case in onActivityResult, and cropImage
		// uses 3 for the crop case. These codes are separate from the ServerRequest codes 0 and 1.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// A cancelled capture, or one with no photoUri, ends here and the slot keeps its earlier
		// state.
		case 1:
			if(resultCode == RESULT_OK){
				if (photoUri != null) {
					cropImage(photoUri);
				}
			}
			break;
		case 3:
			// The crop returns its bitmap in the "data" extra because cropImage asks for
			// return-data. If that extra is missing, the slot stays unchanged.
			if(resultCode == RESULT_OK && data!=null){
				Bundle extras = data.getExtras();
				if (extras != null && extras.getParcelable("data") != null) {
					Bitmap bitmap = extras.getParcelable("data");
					
					String appRoot = Environment.getExternalStorageDirectory().toString() + "/AKSH/";
					String fileName = selectedSlot+".jpg";
					String path = appRoot+ fileName;
					switch(selectedSlot){
					case 1:photoPath1 = path;break;
					case 2:photoPath2 = path;break;
					case 3:photoPath3 = path;break;
					case 4:photoPath4 = path;break;
					}
					// saved last, so the slot uploads the scaled crop
					saveBitmap(scaleBitmap(bitmap));
				}
			}
		}
	}
	
	/**
	 * Asks for a square 1:1 crop of 300x300 returned as bitmap data rather than as a file. The
	 * result comes back under request code 3.
	 */
	public void cropImage(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	
	
	/**
	 * The file name comes from the current time to the second, so each crop gets its own file
	 * under AKSH/small. The file is written first, then the selected slot's path and preview are
	 * set from it.
	 */
	public void saveBitmap(Bitmap bm) {
		String appRoot = Environment.getExternalStorageDirectory().toString() + "/AKSH/";
		String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		File f = null;
		String path = appRoot+ "/small/" + fileName;
		String root = appRoot + "/small/";
		File rootFile = new File(root);
		if(! rootFile.exists()){  
			rootFile.mkdirs();
		}
		f = new File(root, fileName);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			// JPEG at quality 90. An exception is only printed, and the slot's path and preview
			// are still set below.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		switch(selectedSlot){
		case 1:
			photoPath1 = path;
			photoView1.setImageURI(Uri.parse(path)); 
			break;
		case 2:
			photoPath2 = path;
			photoView2.setImageURI(Uri.parse(path)); 
			break;
		case 3:
			photoPath3 = path;
			photoView3.setImageURI(Uri.parse(path)); 
			break;
		case 4:
			photoPath4 = path;
			photoView4.setImageURI(Uri.parse(path)); 
			break;
		}
	}
	
	/**
	 * Picks the smaller of the two ratios so the image fits in 400x300 and keeps its shape. A
	 * 300x300 crop gives 400/300=1.33 and 300/300=1, so the factor is 1 and the size stays the
	 * same. An 800x600 image gives 0.5 and 0.5 and becomes 400x300.
	 */
	private static Bitmap scaleBitmap(Bitmap origin) {
		Matrix matrix = new Matrix();
		//缩放
		float factorW = 400f/origin.getWidth();
		float factorH = 300f/origin.getHeight();
		float factor = factorW>factorH?factorH:factorW;
		// A factor of zero or less is replaced by 0.1 before scaling.
		factor = factor>0?factor:0.1f;
		matrix.postScale(factor, factor);
		Bitmap result = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
		return result;
	}
	
	/**
	 * Runs on the main thread for the upload worker. 16 disables submit and shows the progress
	 * dialog, 17 shows the success toast, 18 shows the failure toast, and 19 closes the dialog and
	 * enables submit again. The worker always sends 19 before 17 or 18.
	 */
	private Handler uploadHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				switch(msg.what){
				case 16:
					submitButton.setEnabled(false);
					super.handleMessage(msg);
					String string=PhotoUpload.this.getResources().getString(R.string.uploading_photo);
					showProgress(string);
					break;
				case 17:
					// Success is shown only when this run had at least one new local file.
					if(hasNewPhotos)
						Toast.makeText(PhotoUpload.this,PhotoUpload.this.getResources().getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
					break;
				case 18:
					Toast.makeText(PhotoUpload.this, PhotoUpload.this.getResources().getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
					break;
				case 19:
					dismissProgress();
					submitButton.setEnabled(true);
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * For each slot whose server URL is non-empty, passes the URL and that slot's ImageView to
	 * d_2.a().a with a new ImageLoadCallback. Slots with empty URLs are left as they are.
	 */
	private Handler imageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!TextUtils.isEmpty(imageUrl1))
				d_2.a().a(imageUrl1, photoView1, new ImageLoadCallback());
			if(!TextUtils.isEmpty(imageUrl2))
				d_2.a().a(imageUrl2, photoView2, new ImageLoadCallback());
			if(!TextUtils.isEmpty(imageUrl3))
				d_2.a().a(imageUrl3, photoView3, new ImageLoadCallback());
			if(!TextUtils.isEmpty(imageUrl4))
				d_2.a().a(imageUrl4, photoView4, new ImageLoadCallback());
		}
	};
	
	/**
	 * Closes any dialog still open before making a new one, so repeated 16 messages leave only one
	 * dialog on screen.
	 */
	private void showProgress(String message){
		try{
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			progressDialog = createProgressDialog(PhotoUpload.this, message);
			progressDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void dismissProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Builds a dialog from the progressdialog layout with the animation running on its image and
	 * msg as its text. It cannot be cancelled with the back key, so only dismissProgress closes
	 * it.
	 */
	public static Dialog createProgressDialog(Context context,String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.progressdialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView progressImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation progressAnimation = AnimationUtils.loadAnimation(context, R.anim.progressdialog);
		// 使用ImageView显示动画
		progressImage.startAnimation(progressAnimation);
		tipTextView.setText(msg);// 设置加载信息
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}
	
	/**
	 * Sends one multipart/form-data POST. It holds a part for each params entry, then the file
	 * part with an image/jpeg type, then the closing boundary. If fileName is null or blank, the
	 * file's own name is used.
	 */
	public boolean uploadFile(Map<String, String> params, String fileKey, File file, String fileName,String uploadUrl) {
		try {
			if (fileName == null || fileName.trim().equals("")) {
				fileName = file.getName();
			}
	  
			StringBuilder sb = new StringBuilder();
			if(params!=null){
				for (String key : params.keySet()) {
					sb.append("------WebKitFormBoundaryT1HoybnYeFOGFlBR\r\n");
					sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
					sb.append("\r\n");
					sb.append(params.get(key) + "\r\n");
				}
			}
			sb.append("------WebKitFormBoundaryT1HoybnYeFOGFlBR\r\n");
			sb.append("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + fileName + "\"\r\n");
			sb.append("Content-Type: image/jpeg\r\n");
			sb.append("\r\n");
	  
			byte[] data = sb.toString().getBytes("UTF-8");
			
			byte[] end_data = ("\r\n------WebKitFormBoundaryT1HoybnYeFOGFlBR--\r\n").getBytes("UTF-8");//定义数据结束分割线      
			System.out.println(sb.toString());
			URL url = new URL(uploadUrl);
			System.out.println("-url--"+uploadUrl);    
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryT1HoybnYeFOGFlBR");
			// The declared length is the header bytes plus the file size plus the closing bytes,
			// which are the three pieces written below. It only stays correct if the file does not
			// change while it is being streamed.
			conn.setRequestProperty("Content-Length", String.valueOf(data.length + file.length() + end_data.length));
			conn.setDoOutput(true);
			OutputStream outStream = conn.getOutputStream();
			InputStream fileStream = new FileInputStream(file);
			outStream.write(data);// 写分割线
			byte[] buffer = new byte[1024];
			int len = 0;
			// Streams the file in 1024-byte chunks instead of loading it into memory all at once.
			while ((len = fileStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);// 写文件图片
			}
			outStream.write(end_data);// 写结束分割线
			fileStream.close();
			outStream.close();
			System.out.println(conn.getResponseMessage()+"-response--"+conn.getResponseCode());
	  
			// Only HTTP 200 counts as success. Any other status, or any exception while connecting
			// or writing, returns false.
			if (conn.getResponseCode() == 200) {
				System.out.println(fileName + "上传成功");
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private Runnable uploadRunnable = new Runnable(){

		@Override
		public void run() {
			// Each pass uploads the lowest-numbered slot that is not done yet, so the order is 1,
			// 2, 3, 4.
			while(!uploadDone1 ||
					!uploadDone2 ||
					!uploadDone3 ||
					!uploadDone4){
				try{
					String filePath = "";
					int slotNumber = 0;
					if(!uploadDone1){
						filePath = photoPath1;
						slotNumber = 1;
					}
					else if(!uploadDone2){
						filePath = photoPath2;
						slotNumber = 2;
					}
					else if(!uploadDone3){
						filePath = photoPath3;
						slotNumber = 3;
					}
					else if(!uploadDone4){
						filePath = photoPath4;
						slotNumber = 4;
					}
					if(!TextUtils.isEmpty(deviceSn)){
						// The serial number from GetDeviceDetail is URL-encoded into the query,
						// and Img carries the slot number.
						String url="http://"+AppSession.getInstance(PhotoUpload.this).getServerAddress()+"/upload.aspx?ID="+URLEncoder.encode(deviceSn, "UTF-8")+"&DevicePass"+"123456"+"&Img="+slotNumber;
						uploadHandler.sendEmptyMessage(16);
						// up to three attempts per photo
						boolean suc = false;
						int tryCount = 3;
						while(!suc && tryCount > 0){
							tryCount --;
							suc = uploadFile(null, "pic", new File(filePath), slotNumber+".jpg", url);
						}
						// If all three attempts fail, the rest of the slots are dropped. The
						// thread sends 19 and 18 and ends, and the slots already uploaded stay
						// done.
						if(!suc && tryCount == 0){
							uploadHandler.sendEmptyMessage(19);
							uploadHandler.sendEmptyMessage(18);
							return ;
						}
						switch(slotNumber){
						case 1: uploadDone1 = suc;break;
						case 2: uploadDone2 = suc;break;
						case 3: uploadDone3 = suc;break;
						case 4: uploadDone4 = suc;break;
						}
					}else{
						// no serial number from the device detail: nothing can be uploaded
						uploadHandler.sendEmptyMessage(19);
						uploadHandler.sendEmptyMessage(18);
						return ;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			uploadHandler.sendEmptyMessage(19);
			uploadHandler.sendEmptyMessage(17);
		}
		
	};
}
