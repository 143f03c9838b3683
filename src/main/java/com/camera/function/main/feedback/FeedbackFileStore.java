package com.camera.function.main.feedback;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files of the feedback screen (the cached conversation) in a folder of the product on
 * external storage. Failures leave the file as it was; read then answers null.
 */
public final class FeedbackFileStore {

	public static String directoryFor(String productName) {
		return new File(Environment.getExternalStorageDirectory(), productName + "/feedback").getPath();
	}

	public static void ensureFile(String directory, String name) {
		File file = new File(directory, name);
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
		}
	}

	public static String read(String directory, String name) {
		try {
			InputStream in = new FileInputStream(new File(directory, name));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static void save(String text, String directory, String name) {
		ensureFile(directory, name);
		try {
			OutputStream out = new FileOutputStream(new File(directory, name));
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}
}
