package com.camera.function.main.feedback;

/**
 * One message of the feedback conversation: the user's own (type 0) or a reply of the
 * feedback server (type 1, unread until the list is touched).
 */
public class FeedbackEntry {
	public String time;
	public String content;
	public int type;
	public boolean read;
	/** A reply's server time in milliseconds; the newest one asks the server for later replies. */
	public long timestamp;
}
