package com.camera.function.main.feedback;

import android.content.Context;

import com.base.common.util.SdCardUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON of the feedback screen: the cached conversation (CHATDATA.txt), the feedback server's
 * replies, and the id this install is known by there.
 */
public final class FeedbackJsonHelper {
	private static String uid;

	/**
	 * A random id made on first use and kept in the product's feedback folder, so replies
	 * reach the same install later.
	 */
	public static synchronized String uid() {
		if (uid == null) {
			String directory = FeedbackFileStore.directoryFor(FeedBackMoreActivity.productName);
			uid = FeedbackFileStore.read(directory, "UID.txt");
			if (uid == null || uid.equals("")) {
				uid = UUID.randomUUID().toString();
				FeedbackFileStore.save(uid, directory, "UID.txt");
			}
		}
		return uid;
	}

	/** The conversation as toJson wrote it; what cannot be read is left out. */
	public static List<FeedbackEntry> parseEntries(String json) {
		return parse(json, false);
	}

	/**
	 * The server's reply line, [{"content":..,"time":<ms>},..], as unread replies in its order
	 * (newest first).
	 */
	public static List<FeedbackEntry> parseReply(String data) {
		return parse(data, true);
	}

	private static List<FeedbackEntry> parse(String json, boolean reply) {
		List<FeedbackEntry> entries = new ArrayList<FeedbackEntry>();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				FeedbackEntry entry = new FeedbackEntry();
				entry.content = item.optString("content");
				entry.timestamp = reply ? item.getLong("time") : item.optLong("timestamp");
				entry.time = reply ? formatter.format(new Date(entry.timestamp)) : item.optString("time");
				entry.type = reply ? 1 : item.optInt("type");
				entry.read = !reply && item.optBoolean("read");
				entries.add(entry);
			}
		} catch (JSONException e) {
		}
		return entries;
	}

	public static JSONArray toJson(List<FeedbackEntry> entries) {
		JSONArray array = new JSONArray();
		try {
			for (FeedbackEntry entry : entries) {
				JSONObject item = new JSONObject();
				item.put("time", entry.time);
				item.put("content", entry.content);
				item.put("type", entry.type);
				item.put("read", entry.read);
				item.put("timestamp", entry.timestamp);
				array.put(item);
			}
		} catch (JSONException e) {
		}
		return array;
	}

	public static boolean isNetworkAvailable(Context context) {
		return SdCardUtil.isNetworkAvailable(context);
	}
}
