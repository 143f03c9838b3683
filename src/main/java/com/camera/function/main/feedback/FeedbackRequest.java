package com.camera.function.main.feedback;

/**
 * One feedback as FeedBackMoreActivity.buildPayloadJson posts it to the feedback server.
 */
public class FeedbackRequest {
	public String uid;
	public String content;
	public String email;
	public String phoneModel;
	public String androidVersion;
	public String country;
	public String operator;
	/** The chosen picture as base64 JPEG. */
	public String image;
	/** The chosen picture's file name. */
	public String screenshot;
	public String productName;
	public String productVersion;
	public String productVersionCode;
}
