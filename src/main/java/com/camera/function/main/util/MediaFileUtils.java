/*
 * Static helpers for files outside the APK: copying an asset or unzipping an asset archive to
 * storage, building timestamped photo and video names, reading extensions, and registering videos
 * with MediaStore followed by a media scan. Copy and unzip skip targets that already exist and
 * swallow I/O errors, so a failure leaves partial or no files without telling the caller.
 * MediaScanner connects on construction, scans once connected and disconnects when the scan
 * completes.
 */
package com.camera.function.main.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.base.common.util.StringDecoder;
import com.blankj.utilcode.util.CloseUtils;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 把assets目录的资源移动到SD卡
 * <p>
 */
public final class MediaFileUtils {

	public static void copyAssetFile(Context mContext, String filePath, String fileName, String assets) {
		File file = new File(filePath,fileName);
		InputStream in = null;
		OutputStream out = null;
		// Any existing file counts as done. Because the empty target is created before the asset
		// is opened, an interrupted copy also leaves a file that makes later calls return here.
		if (file.exists()) {
			return;
		}
		try {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			file.createNewFile();
			in = mContext.getResources().getAssets().open(assets);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			// read returns −1 at the end of the asset, which stops the loop; each chunk is written
			// only up to the number of bytes read.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();

		} catch (IOException ignored) {
		} finally {
			// Closes again quietly, which also covers the exception path where the explicit close
			// calls were skipped.
			CloseUtils.closeIOQuietly(in, out);
		}
	}

	/**
	 * 解压Assets压缩包到SD的指定目录
	 */
	public static void unzipAssetArchive(Context context, String zipName, String targetDir) {
		Context mContext = context;
		File dir = new File(targetDir);

		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		InputStream in = null;
		ZipInputStream zipIn = null;
		ZipEntry zipEntry = null;
		OutputStream out = null;
		try {
			in = mContext.getResources().getAssets().open(zipName);
			zipIn = new ZipInputStream(in);
			// Entries are handled in archive order. Directory entries become directories, and file
			// entries are written only if absent. For a skipped file, the next getNextEntry passes
			// over its unread data.
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					File dirFile = new File(targetDir, zipEntry.getName());
					if (!dirFile.isDirectory()) {
						dirFile.mkdirs();
					}
				} else {
					// The entry name is appended to targetDir with "/" as given, so nested names
					// land in matching subdirectories.
					String fileName = targetDir + "/" + zipEntry.getName();
					File file = new File(fileName);
					if (!file.exists()) {
						out = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = zipIn.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
						zipIn.closeEntry();
						out.close();
					}
				}
			}
			zipIn.close();
		} catch (IOException ignored) {
		} finally {
			CloseUtils.closeIOQuietly(out, zipIn, in);
		}
	}

	/**
	 * 外部存储根目录下的文件
	 * <p>
	 */
	public static File getExternalFile(String relativePath) {
		// Paths are resolved against the root of primary external storage.
		File parent = Environment.getExternalStorageDirectory();
		return new File(parent, relativePath);
	}

	public interface PathCallback {
		void onPath(String path);
	}

	/**
	 * 通知媒体库更新文件
	 * <p>
	 */
	private static final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection scannerConnection;
		private String filePath;

		/**
		 * connect() is called immediately, and onMediaScannerConnected starts the scan
		 * asynchronously. The caller does not need to keep the instance.
		 */
		public MediaScanner(Context context, String filePath) {
			this.filePath = filePath;
			scannerConnection = new MediaScannerConnection(context, this);
			if (scannerConnection != null) {
				scannerConnection.connect();
			}
		}

		@Override
		public void onMediaScannerConnected() {
			if (scannerConnection != null) {
				// A null MIME type lets the scanner infer the type from the file extension.
				scannerConnection.scanFile(filePath, null);
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			if (scannerConnection != null) {
				scannerConnection.disconnect();
			}
		}
	}

	public static String newPhotoFileName() {
		// The name has the form "/Pic_yyyy_MM_dd_HH_mm_ss.jpg" and is meant to be appended to a
		// directory path. The timestamp has one-second resolution, so two calls in the same second
		// return the same name.
		SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		StringBuilder builder = new StringBuilder();
		builder.append(File.separator);
		builder.append("Pic_").append(format.format(new Date()));//File name
		builder.append(".jpg");
		return builder.toString();
	}

	public static String newVideoFileName() {
		// Same scheme as newPhotoFileName, with the Vid_ prefix and the .mp4 suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		StringBuilder builder = new StringBuilder();
		builder.append(File.separator);
		builder.append("Vid_").append(format.format(new Date()));
		builder.append(".mp4");
		return builder.toString();
	}

	/**
	 * Returns the text after the last dot, so "a.b.mp4" gives "mp4". Null, empty, dotless or
	 * trailing-dot input gives "". A dot in a directory counts too: "/dir.x/video" gives
	 * "x/video".
	 */
	public static String getFileExtension(String url) {
		if (url != null && url.length() > 0) {
			int lastDotPosition = url.lastIndexOf('.');
			if (lastDotPosition >= 0 && lastDotPosition < url.length() - 1) {
				return url.substring(lastDotPosition + 1);
			}
		}
		return "";
	}

	/**
	 * 把视频添加到媒体库
	 */
	public static void addVideoToGallery(Context context, String filePath) {
		// Inserts a row with MIME type "video/" plus the extension (defaulting to mp4) and the
		// DATA path, then starts a scan. A null context or empty path does nothing, and every
		// exception is swallowed.
		try {
			if (!TextUtils.isEmpty(filePath) && context != null) {
				ContentValues contentValues = new ContentValues(2);
				String extension = getFileExtension(filePath);
				if (extension == null || extension.equals("")) {
					extension = "mp4";
				}
				contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/" + extension);
				contentValues.put(MediaStore.Video.Media.DATA, filePath);
				context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
				new MediaScanner(context, filePath);
			}

		} catch (IllegalArgumentException | UnsupportedOperationException ignored) {
			//ignored
		} catch (SQLiteFullException ignored) {
			//ignored
		} catch (Exception e) {
			//ignored
		}
	}

    /**
     * Performs exactly the same insert and scan as addVideoToGallery.
     */
    public static void registerVideo(Context context, String filePath) {
        try {
            if (!TextUtils.isEmpty(filePath) && context != null) {
                ContentValues contentValues = new ContentValues(2);
                String extension = getFileExtension(filePath);
                if (extension == null || extension.equals("")) {
                    extension = "mp4";
                }
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/" + extension);
                contentValues.put(MediaStore.Video.Media.DATA, filePath);
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                new MediaScanner(context, filePath);
            }

        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            //ignored
        } catch (SQLiteFullException ignored) {
            //ignored
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Shared by isSignatureMismatch in this class; separate from the Random in AppCheckUtils.
     */
    private static Random random = new Random();

    public static boolean isSignatureMismatch(String curSign) {
        String sign1 = "K+X6HI6WVDI=";
        String sign2 = "8IaH/qP+6SY=";
        String sign4 = "o1Rvazg7euc=";
        StringBuilder signBuilder = new StringBuilder();
        signBuilder.append(StringDecoder.decode(sign1)).append(".").append(StringDecoder.decode(sign2))
                .append(".").append(StringDecoder.decode(sign4)).append(".").append(StringDecoder.decode(sign2));
        // Same comparison as AppCheckUtils.isSignatureMismatch. On a mismatch it returns true half
        // the time; otherwise it decodes a drawable ten times and returns false.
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
