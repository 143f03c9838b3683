/*
 * Polls a feedback server for replies to the user's messages. When bound, onBind starts a thread
 * that repeats a POST with uid, product name and last reply time every pollIntervalMs, and sends
 * each non-empty reply to the activity as a local broadcast (message 2). When started,
 * onStartCommand makes a single request (message 1) that merges any reply into CHATDATA.txt and
 * then stops the service. sendRequest runs on worker threads and puts the reply in replyData;
 * resultHandler then acts on it on the main thread.
 */
package com.camera.function.main.feedback;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务：向反馈服务器轮询回复，并缓存或广播收到的回复
 */
public class GetFeedBackService extends Service {
	private SharedPreferences cachePrefs;
	/**
	 * The polling loop checks this flag, and onUnbind clears it; the thread is not interrupted, so
	 * it exits only after its current sleep ends.
	 */
	private boolean polling = false;
	public String replyData;
	private Thread pollThread;
	public Handler resultHandler;
	public JSONObject requestJson;
	/**
	 * 600000 ms is 10 minutes between polls.
	 */
	public int pollIntervalMs = 600000;
	public JSONArray chatArray;
	public static final String className = GetFeedBackService.class.getName();
	/**
	 * Static, set to true once a started request has merged a reply into the cache file.
	 */
	public static boolean updatesDone = false;
	/**
	 * Computed once, when the class is first initialized, from productName's value at that moment;
	 * the activity uses this same constant, so sender and receiver always match.
	 */
	public static final String updateAction = "feedback.intent.action.UPDATE." + FeedBackMoreActivity.productName;
	public List<FeedbackEntry> chatEntries;
	public String cachedChatText;
	public FeedbackEntry currentEntry;

	@Override
	public IBinder onBind(Intent intent) {
		// A poll thread is started only when there is none; onUnbind nulls the field, so a later
		// bind starts a fresh one.
		if (pollThread == null) {
			polling = true;
			pollThread = new Thread() {
				public final void run() {
					while (polling) {
						try {
							// The "time" value is re-read before each poll because the activity's
							// receiver updates it after every reply.
							GetFeedBackService.this.cachePrefs = GetFeedBackService.this.getSharedPreferences("cache", 0);
							try {
								requestJson.put("uid", FeedbackJsonHelper.uid());
								requestJson.put("product_name", FeedBackMoreActivity.productName);
								requestJson.put("time", GetFeedBackService.this.cachePrefs.getLong("time", 0));
							}catch(JSONException ex) {}
							// Code 2 sends any reply to the bound activity instead of writing it
							// to the cache file.
							sendRequest(requestJson.toString(), 2);
							sleep(GetFeedBackService.this.pollIntervalMs);
						} catch (InterruptedException e) {}
					}
				}
			};
			pollThread.start();
		}
		// Returns no binder; a client binds only to start and keep the polling running.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		chatArray = new JSONArray();
		requestJson = new JSONObject();
		chatEntries = new ArrayList<FeedbackEntry>();		
		currentEntry = new FeedbackEntry();
		cachePrefs = getSharedPreferences("cache", 0);
		try {
			requestJson.put("uid", FeedbackJsonHelper.uid());
			requestJson.put("product_name", FeedBackMoreActivity.productName);
			requestJson.put("time", cachePrefs.getLong("time", 0));
		}catch(JSONException ex) {}
		// The handler is created in onCreate, which runs on the main thread, so broadcasts and
		// stopSelf happen there.
		if (resultHandler == null) {
			resultHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 2:
						Intent intent = new Intent(updateAction);
						if(replyData != null && !replyData.equals("")) {
							intent.putExtra("data", replyData);
							LocalBroadcastManager.getInstance(GetFeedBackService.this).sendBroadcast(intent);
						}
						break;
					// With no reply, the started service stops. Otherwise a thread loads the
					// cached conversation, puts the reply entries at the top, writes the merged
					// list back to CHATDATA.txt, and then stops the service.
					case 1:
						if (replyData == null || replyData.equals("")) {
							GetFeedBackService.this.stopSelf();
						} else {
							Thread controlThread = new Thread(new Runnable() {
								public synchronized void run() {
									FeedbackFileStore.ensureFile(FeedbackFileStore.directoryFor(FeedBackMoreActivity.productName), "CHATDATA.txt");
									GetFeedBackService.this.cachedChatText = FeedbackFileStore.read(FeedbackFileStore.directoryFor(FeedBackMoreActivity.productName), "CHATDATA.txt");
									if (GetFeedBackService.this.cachedChatText != null && !GetFeedBackService.this.cachedChatText.equals("")) {
										GetFeedBackService.this.chatEntries.addAll(FeedbackJsonHelper.parseEntries(GetFeedBackService.this.cachedChatText));
									}
									GetFeedBackService.this.chatEntries.addAll(0, FeedbackJsonHelper.parseReply(replyData));
									GetFeedBackService.this.chatArray = FeedbackJsonHelper.toJson(GetFeedBackService.this.chatEntries);
									FeedbackFileStore.save(GetFeedBackService.this.chatArray.toString(), FeedbackFileStore.directoryFor(FeedBackMoreActivity.productName), "CHATDATA.txt");
									GetFeedBackService.this.chatEntries.clear();
									updatesDone = true;
									GetFeedBackService.this.stopSelf();
								}
							});
							controlThread.start();
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// Each start command sends one request with code 1 on its own thread; the return value is
		// the base Service default.
		Thread controlThread = new Thread() {
			@Override
			public void run() {
				sendRequest(requestJson.toString(), 1);
			}
		};
		controlThread.start();
		return super.onStartCommand(intent, flag, startId);
	}

	/**
	 * Posts the body to the reply endpoint with 5000 ms connect and read timeouts. Callers get the
	 * result through replyData and a handler message carrying messageType, which are sent only
	 * after HTTP 200; other codes and I/O errors produce no message.
	 */
	public final boolean sendRequest(String postDataString, int messageType) {
		HttpURLConnection httpUrlConnection = null;
		URL url = null;
		String urlPath = System.getProperty("feedback.server", "https://203.0.113.10:8000") + "/web_feedback_wallpaper/feedback/reply.php";
		byte[] postData = postDataString.getBytes();
		int responseCode = 0;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			url = new URL(urlPath);
			httpUrlConnection = (HttpURLConnection) url.openConnection(); // 打开连接
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setReadTimeout(5000);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setRequestMethod("POST"); // 请求的方式postData
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			httpUrlConnection.setRequestProperty("Charset", "utf-8");
			httpUrlConnection.connect(); // 建立一个实际的连接。
			outputStream = httpUrlConnection.getOutputStream();
			outputStream.write(postData);
			responseCode = httpUrlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = httpUrlConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				String tempData = "";
				replyData = "";
				// Only the last line of the response body is kept; for example, lines "a" and "b"
				// leave replyData as "b".
				while ((tempData = bufferedReader.readLine()) != null) {
					replyData = tempData;
				}
				inputStream.close();

				outputStream.close();
				httpUrlConnection.disconnect();
				Message controlMessage = new Message();
				controlMessage.what = messageType;
				resultHandler.sendMessage(controlMessage);
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return false;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Ends the polling loop and drops the thread reference so the next bind can start again.
		polling = false;
		pollThread = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the references held by the service when it is destroyed.
		this.chatArray = null;
		currentEntry = null;
		chatEntries = null;
		replyData = null;
	}

}
