/*
 * Static helpers whose static fields are shared by every caller: a throttle that flags a repeat of
 * the same code within a second, and a comparison of a caller's string against one built from
 * decoded constants.
 */
package com.camera.function.main.util;

import android.graphics.BitmapFactory;

import com.base.common.util.StringDecoder;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.util.Random;

/**
 * 和安全相关的，但是不好归类到任何一个util中的一些方法写在这里
 *
 */
public final class AppCheckUtils {
	
	private static long lastCallTime = 0;
	private static long throttleInterval = 1000;
	private static int lastCode = -1;
	private static Random random = new Random();

	/**
	 * 检测在短时间内是否有重复的相同编号函数的调用
	 *
	 * @param code
	 *            指定的函数编号
	 * @return 是否重复调用
	 */
	public static boolean isRepeatedCall(int code) {
		boolean repeated = false;
		long now = System.currentTimeMillis();
		long interval = now - lastCallTime;
		long mInterval = throttleInterval;
		// A call counts as repeated only when its code matches the last recorded one within
		// throttleInterval. Repeats don't refresh lastCallTime, so for calls at t, t+600 and
		// t+1100 ms the results are false, true, false.
		if (lastCode == code && lastCallTime > 0 && interval <= mInterval) {
			repeated = true;
		} else {
			lastCallTime = now;
			lastCode = code;
		}
		return repeated;
	}


	public static boolean isSignatureMismatch(String curSign) {
		String sign1 = "K+X6HI6WVDI=";
		String sign2 = "8IaH/qP+6SY=";
		String sign4 = "o1Rvazg7euc=";
		StringBuilder signBuilder = new StringBuilder();
		// Joins four decoded parts with dots, reusing the second as the fourth. On a mismatch it
		// returns true half the time and otherwise decodes a drawable ten times and returns false;
		// a match returns false.
		signBuilder.append(StringDecoder.decode(sign1)).append(".").append(StringDecoder.decode(sign2))
				.append(".").append(StringDecoder.decode(sign4)).append(".").append(StringDecoder.decode(sign2));
		if (!signBuilder.toString().equals(curSign)) {
			if (random.nextInt(2) == 0) {
				return true;
			} else {
				for (int i = 0; i < 10; i++) {
					BitmapFactory.decodeResource(CameraApplication.getInstance()
							.getResources(), R.drawable.ic_filter_store_free);
				}
			}
		}
		return false;
	}
}
