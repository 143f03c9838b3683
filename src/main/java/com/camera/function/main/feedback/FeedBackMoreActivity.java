/*
 * Runs the feedback screen, which lets the user send a message (with an optional picked image) to
 * a feedback server and shows the conversation as a list. onCreate binds the views, restores the
 * unsent draft from the "cache" preferences and fills one FeedbackRequest with device and app
 * details. It also starts a thread that reads CHATDATA.txt and posts message 300 to resultHandler,
 * which fills the list on the main thread. Submit copies the text and image into that request,
 * posts it on a worker thread, and reports 100 (success) or 200 (failure) back through
 * resultHandler. Between onStart and onStop the activity is bound to GetFeedBackService and
 * receives its reply broadcasts; onStop writes the whole list back to CHATDATA.txt.
 */
package com.camera.function.main.feedback;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.camera.s9.camera.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single FeedbackRequest is filled once in onCreate and reused for every submit; after a
 * successful send, only its content, image and screenshot fields are reset or replaced.
 */
public class FeedBackMoreActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Static, so it can be read without an instance; this activity only ever sets it to true, once
	 * on create and again on each touch of the list.
	 */
	public static boolean markRead = true;
	private FeedbackRequest feedbackRequest;
	private SharedPreferences cachePrefs;
	SharedPreferences.Editor cacheEditor;

	private TelephonyManager telephonyManager;
	EditText messageEdit;
	String messageText;
	private String addressText;
	TextView imageNameView;
	private ImageButton backButton;
	private ImageView backView;
	private Button submitButton;
	private RelativeLayout addImageLayout;
	/**
	 * Static and shared with GetFeedBackService, which uses it for its broadcast action and for
	 * the CHATDATA.txt directory; onCreate overwrites it from the opening intent's "product_name"
	 * extra when the intent carries the expected action.
	 */
	public static String productName = "s9 camera";
	Handler resultHandler;
	private String imageName;
	private Bitmap selectedImage;
	/**
	 * Built from the system property feedback.server, with a fixed default host when the property
	 * is unset; postFeedback builds the same address itself.
	 */
	private final String insertUrl = System.getProperty("feedback.server", "https://203.0.113.10:8000") + "/web_feedback_wallpaper/feedback/insertdb_back.php";
	FeedbackEntry latestEntry;
	/**
	 * Backs chatAdapter with the newest entries first: sent messages and received replies are
	 * inserted at index 0, while entries loaded from the cache file are appended at the end.
	 */
	List<FeedbackEntry> chatEntries;
	FeedbackAdapter chatAdapter;
	private ListView messageList;
	/**
	 * Raw text of CHATDATA.txt, written by the loader thread in onCreate and parsed by the handler
	 * when message 300 arrives.
	 */
	String cachedChatJson;
	/**
	 * Holds the request for the send in progress; buildPayloadJson sends only its first element,
	 * and the send thread clears the list in finally after every attempt.
	 */
	private List<FeedbackRequest> pendingRequests;
	/**
	 * Snapshot of chatEntries as JSON, taken in onStop on the main thread so the save thread
	 * writes a fixed copy; that thread sets it back to null once the file is written.
	 */
	private JSONArray cachedChat;

	private TextWatcher messageWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Runs on every edit, including the setText that restores the draft in onCreate, so a
		// restored non-empty draft leaves submit enabled; for example, typing "a" turns it blue
		// and deleting that character turns it gray and unclickable again.
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				submitButton.setClickable(true);
				submitButton.setBackgroundResource(com.camera.s9.camera.R.drawable.feedback_btn_blue_bg);
			} else {
				submitButton.setClickable(false);
				submitButton.setBackgroundResource(com.camera.s9.camera.R.drawable.feedback_btn_gray_bg);
			}
		}
	};
	private EditText addressEdit;
	ProgressDialog progressDialog;
	private ImageView previewImage;
	public int statusBarColor;
	public String productVersion;
	public String productVersionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(com.camera.s9.camera.R.layout.feedback_activity_main);
		// 获取外面打开的属性
		Intent intent = getIntent();
		// The extras are read only when the screen is opened with this action; otherwise
		// productName keeps its current static value and the version fields stay null.
		if ("feedback.intent.openactivity".equals(intent.getAction())) {
		    productName = intent.getStringExtra("product_name");
		    productVersion = intent.getStringExtra("product_version");
		    productVersionCode = intent.getStringExtra("product_version_code");
		    // If the extra is missing, the colour falls back to the feedback title colour
		    // resource.
		    statusBarColor = intent.getIntExtra("status_bar_color", getResources().getColor(com.camera.s9.camera.R.color.feedback_title_color));
		}
		backButton = (ImageButton) this
				.findViewById(com.camera.s9.camera.R.id.back);
		backView = (ImageView) this
				.findViewById(com.camera.s9.camera.R.id.back);
		messageEdit = (EditText) this
				.findViewById(com.camera.s9.camera.R.id.feedback_et_message);
		addressEdit = (EditText) this
				.findViewById(com.camera.s9.camera.R.id.feedback_et_address);
		imageNameView = (TextView) this
				.findViewById(com.camera.s9.camera.R.id.feedback_tv_image_name);
		submitButton = (Button) this
				.findViewById(com.camera.s9.camera.R.id.feedback_btn_submit);
		addImageLayout = (RelativeLayout) this
				.findViewById(com.camera.s9.camera.R.id.feedback_rl_addimage);
		messageList = (ListView) this
				.findViewById(com.camera.s9.camera.R.id.feedback_lv_message);
		previewImage = (ImageView) this
				.findViewById(com.camera.s9.camera.R.id.image);
		backButton.setOnClickListener(this);
		backView.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(getResources().getString(
				R.string.feedback_sending));
		progressDialog.setCancelable(false);
		messageEdit.addTextChangedListener(messageWatcher);
		addImageLayout.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		pendingRequests = new ArrayList<FeedbackRequest>();
		feedbackRequest = new FeedbackRequest();
		chatEntries = new ArrayList<FeedbackEntry>();
		// The "cache" preferences are shared with GetFeedBackService: "content_cache" holds the
		// unsent draft, and "time" holds the newest reply timestamp that the service sends when it
		// polls.
		cachePrefs = getSharedPreferences("cache", 0);
		cacheEditor = cachePrefs.edit();
		String savedContent = cachePrefs.getString("content_cache", "");
		messageEdit.setText(savedContent);
		markRead = true;

		if (cachedChat == null) {
			cachedChat = new JSONArray();
		}
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		feedbackRequest.uid = FeedbackJsonHelper.uid();
		feedbackRequest.phoneModel = Build.MODEL;
		feedbackRequest.androidVersion = Build.VERSION.RELEASE;
		feedbackRequest.country = telephonyManager.getNetworkCountryIso();
		feedbackRequest.operator = telephonyManager.getNetworkOperatorName();
		feedbackRequest.productName = productName;
		feedbackRequest.productVersion = productVersion;
		feedbackRequest.productVersionCode = productVersionCode;
		// 获取版本名和版本号
		try {
			feedbackRequest.productVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			feedbackRequest.productVersionCode = String.valueOf(this
					.getPackageManager().getPackageInfo(this.getPackageName(),
							0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (resultHandler == null) {
			// A Handler built without a Looper attaches to the thread that creates it (here the
			// main thread), so the worker threads use it to make every list and UI change there.
			// The codes are 100 for a successful post, 200 for a failed one, and 300 when the
			// cache file has been read.
			resultHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Records the sent text (captured into messageText at submit time) as a type 0
					// entry at the top of the list. It then clears the saved draft, the input
					// fields and the image fields, so the next submit does not resend the picture.
					case 100:
						progressDialog.cancel();
						try {
							Toast.makeText(
									FeedBackMoreActivity.this,
									getResources().getString(
											R.string.feedback_succeed),
									Toast.LENGTH_SHORT).show();
						} catch (Exception ex) {

						}

						// The pattern gives local wall-clock time to the second, which is stored
						// as the entry's display time.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						FeedBackMoreActivity.this.latestEntry = new FeedbackEntry();
						FeedBackMoreActivity.this.latestEntry.time = formatter
								.format(new Date());
						FeedBackMoreActivity.this.latestEntry.content = FeedBackMoreActivity.this.messageText;
						FeedBackMoreActivity.this.latestEntry.type = 0;
						FeedBackMoreActivity.this.latestEntry.read = true;
						FeedBackMoreActivity.this.chatEntries.add(0,
								FeedBackMoreActivity.this.latestEntry);
						FeedBackMoreActivity.this.cacheEditor.putString(
								"content_cache", "");
						FeedBackMoreActivity.this.cacheEditor.apply();
						FeedBackMoreActivity.this.messageEdit.setText("");
						FeedBackMoreActivity.this.imageNameView.setText("");
						FeedBackMoreActivity.this.selectedImage = null;
						FeedBackMoreActivity.this.feedbackRequest.image = null;
						FeedBackMoreActivity.this.feedbackRequest.screenshot = null;
						FeedBackMoreActivity.this.chatAdapter
								.notifyDataSetChanged();
						break;
					// Stores the text that failed to send as the draft, so it reappears in the
					// input the next time the screen is created.
					case 200:
						progressDialog.cancel();
						try {
							Toast.makeText(
									FeedBackMoreActivity.this,
									getResources().getString(
											R.string.feedback_fail),
									Toast.LENGTH_SHORT).show();
						} catch (Exception ex) {

						}
						FeedBackMoreActivity.this.cacheEditor.putString(
								"content_cache",
								FeedBackMoreActivity.this.messageText);
						FeedBackMoreActivity.this.cacheEditor.apply();
						break;
					// An empty or missing file leaves the list as it is and only refreshes the
					// adapter.
					case 300:
						if (FeedBackMoreActivity.this.cachedChatJson != null
								&& !FeedBackMoreActivity.this.cachedChatJson
										.equals("")) {
							FeedBackMoreActivity.this.chatEntries
									.addAll(FeedbackJsonHelper
											.parseEntries(FeedBackMoreActivity.this.cachedChatJson));
						}

						FeedBackMoreActivity.this.chatAdapter
								.notifyDataSetChanged();
						break;
					}
					super.handleMessage(msg);
				}

			};
		}

		// Creates CHATDATA.txt under the product's directory if it does not exist yet, reads it,
		// and hands the text over through message 300. The handler appends these entries, so
		// replies that were already inserted at index 0 stay above them.
		Thread controlThread = new Thread() {
			public synchronized void run() {
				FeedbackFileStore.ensureFile(
						FeedbackFileStore.directoryFor(productName),
						"CHATDATA.txt");
				FeedBackMoreActivity.this.cachedChatJson = FeedbackFileStore
						.read(FeedbackFileStore.directoryFor(productName),
								"CHATDATA.txt");
				Message resultMessage = new Message();
				resultMessage.what = 300;
				FeedBackMoreActivity.this.resultHandler
						.sendMessage(resultMessage);
			}
		};

		controlThread.start();
		
		// The adapter is assigned after the loader thread starts. This is still in time, because
		// message 300 cannot be handled on the main thread until onCreate has returned.
		chatAdapter = new FeedbackAdapter(FeedBackMoreActivity.this, chatEntries);

		messageList.setAdapter(chatAdapter);
		
		// Any touch marks every entry as read and redraws the list; returning false lets the
		// ListView still handle scrolling and clicks.
		messageList.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				for (int i = 0; i < FeedBackMoreActivity.this.chatEntries.size(); i++) {
					FeedBackMoreActivity.this.chatEntries.get(i).read = true;
				}
				FeedBackMoreActivity.this.chatAdapter.notifyDataSetChanged();
				markRead = true;
				return false;
			}
		});
		getWindow().setBackgroundDrawable(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates GetFeedBackService if needed, and its onBind starts the polling
		// thread. The receiver is registered with LocalBroadcastManager, so it only gets
		// broadcasts sent inside this app process.
		this.bindService(new Intent(FeedBackMoreActivity.this, GetFeedBackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		final IntentFilter intentFilter = new IntentFilter(); //过滤器
	    intentFilter.addAction(GetFeedBackService.updateAction);   
	    LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, intentFilter);
	}

	/**
	 * Both callbacks are empty: the binding only keeps the service and its polling alive, and no
	 * interface is used from it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder service) {}
		
		public void onServiceDisconnected(ComponentName name) {}
		
	};
	
	
	/**
	* Adds replies broadcast by the feedback service to the conversation list
	*/
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Parses the reply text and puts the new entries at the top. It then stores the
			// largest timestamp in the whole list under "time", which the polling thread reads for
			// its next request; for example, timestamps 5, 12 and 9 store 12.
			if(GetFeedBackService.updateAction.equals(intent.getAction())) {
				String data = intent.getStringExtra("data");
				if(data != null && !data.equals("")) {
					List<FeedbackEntry> list = FeedbackJsonHelper.parseReply(data);
					FeedBackMoreActivity.this.chatEntries.addAll(0,list);
					if(!FeedBackMoreActivity.this.chatEntries.isEmpty()) {
						long timestamp = 0;
						for(FeedbackEntry entry : FeedBackMoreActivity.this.chatEntries) {
							timestamp = timestamp < entry.timestamp ? entry.timestamp:timestamp;
						}
						FeedBackMoreActivity.this.cacheEditor.putLong("time", timestamp).apply();
					}
					FeedBackMoreActivity.this.chatAdapter.notifyDataSetChanged();
				}
			}
		}
		
	};
	
	

	@Override
	public void onClick(View v) {
		// The back button and the back key behave the same way: both finish the screen with the
		// activity_out exit animation.
		if (v.getId() == com.camera.s9.camera.R.id.back) {
			this.finish();
			overridePendingTransition(0, com.camera.s9.camera.R.anim.activity_out);
		} else if (v.getId() == com.camera.s9.camera.R.id.feedback_rl_addimage) {
			// Opens the gallery picker with request code 1, which onActivityResult checks; if no
			// app can handle the pick, the exception leads to the no-image toast.
			try {
				Intent getImage = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(getImage, 1);
			} catch (Exception ex) {
				try {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.feedback_no_find_image),
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
		} else if (v.getId() == com.camera.s9.camera.R.id.feedback_btn_submit) {
			// The progress dialog is shown first and is dismissed by message 100 or 200, or
			// directly in the no-network branch.
			try {
				FeedBackMoreActivity.this.progressDialog.show();
			} catch (Exception ex) {

			}
			// messageText is kept in a field because the handler uses it later, either to build
			// the sent entry or to save the draft after a failure.
			this.messageText = this.messageEdit.getText().toString();
			this.addressText = this.addressEdit.getText().toString();
			// Empty text ends the submit here; the watcher also keeps the button unclickable while
			// the field is empty.
			if (messageText.equals("") || messageText == null) {
				return;
			}
			feedbackRequest.content = messageText;
			if (addressText == null || addressText.equals("")) {
				feedbackRequest.email = "";
			} else {
				feedbackRequest.email = addressText;
			}

			// 处理选中的图片
			try {
				// The picked bitmap is compressed to JPEG at quality 100 and Base64-encoded into
				// the request's image field; with Base64.DEFAULT the output is wrapped with line
				// breaks.
				if (selectedImage != null) {
					/**
					 * 创建要压缩的对象
					 */

					ByteArrayOutputStream baos = null;
					// 定义字节数组,用来存储读入到的数据
					byte[] imageBytes = null;
					// 创建一个新的对象,用来img流对象;

					baos = new ByteArrayOutputStream();
					// 将接收到选择的图片资源通过compress压缩到baos中
					selectedImage.compress(Bitmap.CompressFormat.JPEG, 100,
							baos);

					// 根据存放的baos中的数据创建一个新的字节数组
					imageBytes = baos.toByteArray();
					baos.close();
					feedbackRequest.image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				}
			} catch (IOException ioe) {
			}
			// 判断网络是否存在
			if (FeedbackJsonHelper.isNetworkAvailable(FeedBackMoreActivity.this)) {
				this.pendingRequests.add(feedbackRequest);

				// Builds the JSON, posts it, and maps the result to a message code: 100 only when
				// postFeedback reports HTTP 200, and 200 for a non-200 reply or any exception.
				Thread controlThread = new Thread() {
					@Override
					public void run() {
						Message resultMessage = new Message();
						try {
							String postDataString;
							postDataString = FeedBackMoreActivity.buildPayloadJson(FeedBackMoreActivity.this.pendingRequests);
							if (postFeedback(postDataString)) {
								resultMessage.what = 100;
							} else {
								resultMessage.what = 200;
							}
						} catch (Exception e) {
							resultMessage.what = 200;
						} finally {
							FeedBackMoreActivity.this.pendingRequests.clear();
						}
						FeedBackMoreActivity.this.resultHandler
								.sendMessage(resultMessage);
					}
				};
				controlThread.start();
			} else {
				try {
					Toast.makeText(
							FeedBackMoreActivity.this,
							getResources().getString(
									R.string.feedback_fail_by_without_network),
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {

				}
				FeedBackMoreActivity.this.cacheEditor.putString("content_cache",
						FeedBackMoreActivity.this.messageText);
				FeedBackMoreActivity.this.cacheEditor.apply();
				FeedBackMoreActivity.this.progressDialog.cancel();
			}
		}
	}

	/**
	 * Writes the given text as the request body, encoded with the platform default charset, and
	 * returns true only if the response code is HTTP 200. Connection and I/O errors are thrown to
	 * the caller, and the send thread turns them into message 200. The connect timeout is 5000 ms.
	 */
	public static boolean postFeedback(String postDataString) throws IOException {
		HttpURLConnection httpUrlConnection = null;
		URL url = null;
		String urlPath = System.getProperty("feedback.server", "https://203.0.113.10:8000") + "/web_feedback_wallpaper/feedback/insertdb_back.php";
		byte[] postData = postDataString.getBytes();
		int responseCode = 0;
		boolean isSuccess = false;
		OutputStream outputStream = null;

		url = new URL(urlPath);

		httpUrlConnection = (HttpURLConnection) url.openConnection(); // 打开连接
		httpUrlConnection.setConnectTimeout(5000);
		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setUseCaches(false);
		// 请求的方式postData
		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
		httpUrlConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		httpUrlConnection.setRequestProperty("Charset", "utf-8");

		httpUrlConnection.connect(); // 建立一个实际的连接。

		outputStream = httpUrlConnection.getOutputStream();
		outputStream.write(postData);
		outputStream.flush();
		outputStream.close();
		responseCode = httpUrlConnection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			isSuccess = true;
		}

		httpUrlConnection.disconnect();
		return isSuccess;
	}

	/**
	 * Builds one JSON object from the first request only; a null or empty list gives "". With
	 * org.json, putting a null value removes that key, so a request without a picked image has no
	 * "image" key at all.
	 */
	public static String buildPayloadJson(List<FeedbackRequest> pendingRequests) throws JSONException {

		JSONObject postDataJSONObject = null;
		String postData = "";

		postDataJSONObject = new JSONObject();
		if (pendingRequests != null && pendingRequests.size() > 0) {
			postDataJSONObject.put("uid", pendingRequests.get(0).uid);
			postDataJSONObject.put("content", pendingRequests.get(0).content);
			postDataJSONObject.put("email", pendingRequests.get(0).email);
			postDataJSONObject
					.put("phone_model", pendingRequests.get(0).phoneModel);
			postDataJSONObject.put("android_version",
					pendingRequests.get(0).androidVersion);
			postDataJSONObject.put("country", pendingRequests.get(0).country);
			postDataJSONObject.put("operator", pendingRequests.get(0).operator);
			postDataJSONObject.put("image", pendingRequests.get(0).image);
			postDataJSONObject.put("screenshot",
					pendingRequests.get(0).screenshot);
			postDataJSONObject.put("product_name",
					pendingRequests.get(0).productName);
			postDataJSONObject.put("product_version",
					pendingRequests.get(0).productVersion);
			postDataJSONObject.put("product_version_code",
					pendingRequests.get(0).productVersionCode);
			postData = postDataJSONObject.toString();
		}
		return postData;
	}

	/**
	 * Saves the list on a background thread, then unbinds the service and unregisters the
	 * receiver, which undoes what onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.cachedChat = FeedbackJsonHelper.toJson(this.chatEntries);
		Thread controlThread = new Thread(new Runnable() {
			public synchronized void run() {
				FeedbackFileStore.save(
						FeedBackMoreActivity.this.cachedChat.toString(), 
						FeedbackFileStore.directoryFor(
								FeedBackMoreActivity.productName),
						"CHATDATA.txt");
				if(FeedBackMoreActivity.this.cachedChat != null) {
					FeedBackMoreActivity.this.cachedChat = null;
				}
			}
		});
		controlThread.start();
		this.unbindService(this.serviceConnection);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateReceiver);
	}

	/**
	 * Frees the picked bitmap's pixel memory if it is still live, and empties the lists and the
	 * cached text.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (selectedImage != null) {
				if (!selectedImage.isRecycled()) {
					selectedImage.recycle();
					selectedImage = null;
				}
			}
		} catch (Exception ex) {

		}
		if(this.chatEntries!=null) {
			this.chatEntries.clear();
		}
		if(this.pendingRequests!=null) {
			this.pendingRequests.clear();
		}
		this.cachedChatJson = null;
		super.onDestroy();
	}

	/**
	 * 选择图片后，获取图片的路径
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful gallery pick with request code 1 is handled; any exception during the
		// steps below is swallowed.
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			try {
				Uri selectedImageUri = data.getData();

				// The full image is decoded for a later upload, and the MediaStore DATA column is
				// queried separately to get its file path.
				selectedImage = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), selectedImageUri);

				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = this.getContentResolver().query(
						selectedImageUri, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				imageName = cursor.getString(columnIndex);

				// 只保留路径中最后一个 '/' 之后的图片名称
				String path = imageName;
				// Keeps only the part after the last slash, for example "/x/y/photo.jpg" becomes
				// "photo.jpg"; a path with no slash gives null, and then the name and preview are
				// not shown.
				int start = path.lastIndexOf("/");
				String imgname = null;
				if (start != -1) {
					imgname = path.substring(start + 1);
				}
				imageName = imgname;
				// The file name is sent in the request as "screenshot", while the image bytes go
				// separately as "image".
				this.feedbackRequest.screenshot = imageName;
				if (imageName != null && !imageName.equals("")) {
					this.imageNameView.setText(imageName);
					// Shows a centre-cropped preview, loading a 10% size thumbnail first and
					// skipping the disk cache.
					Glide.with(this)
		 	                        .load(selectedImageUri) // 加载新的
		 	                        .centerCrop()
		 	                        .diskCacheStrategy(DiskCacheStrategy.NONE)
		 	                        .thumbnail(0.1f)
		 	                        .into(this.previewImage);
					this.findViewById(com.camera.s9.camera.R.id.image_layout).setVisibility(View.VISIBLE);
				}
				cursor.close();
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(0, com.camera.s9.camera.R.anim.activity_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
