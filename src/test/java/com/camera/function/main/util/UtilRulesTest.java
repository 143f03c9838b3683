/*
 * Robolectric tests that fix the rules of the app's util classes. They cover how MediaStorage
 * resolves a storage path, and how MediaFileUtils unpacks and copies assets without overwriting
 * and reads file extensions. They also cover how ImageUtils reports failed writes through
 * SaveCallback, how ScreenAdapter sets density and detects notches, FormatUtil's text formatting
 * and AppCheckUtils' one-second repeat guard. File tests write under a TemporaryFolder.
 */
package com.camera.function.main.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;

import com.camera.function.main.listener.SaveCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageFileResolvesRelativeUnderDcimAndKeepsAbsolute() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A relative path is placed under the public DCIM folder, and an absolute one is kept as
        // given; File drops the trailing slash in both.
        assertEquals(new File(dcim, "Camera"), MediaStorage.getStorageFile("Camera/"));
        assertEquals(new File("/sdcard/Pictures"), MediaStorage.getStorageFile("/sdcard/Pictures/"));
    }

    @Test
    public void unzipAssetArchiveExtractsAndKeepsExistingFiles() throws Exception {
        File target = new File(tmp.getRoot(), "out");
        MediaFileUtils.unzipAssetArchive(context, "sample.zip", target.getPath());
        File extracted = new File(target, "pack/a.txt");
        // The archive's pack/a.txt entry is extracted together with its folder.
        assertEquals("lut one\n", read(extracted));

        // Changing the extracted file and unpacking again shows that an existing file is left
        // untouched.
        Files.write(extracted.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        MediaFileUtils.unzipAssetArchive(context, "sample.zip", target.getPath());
        assertEquals("changed", read(extracted));
    }

    @Test
    public void copyAssetFileNeverOverwrites() throws Exception {
        File dir = new File(tmp.getRoot(), "copy");
        MediaFileUtils.copyAssetFile(context, dir.getPath(), "sample.txt", "sample.txt");
        assertEquals("asset text\n", read(new File(dir, "sample.txt")));

        File existing = tmp.newFile("kept.txt");
        Files.write(existing.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // Copying the asset sample.txt onto the existing kept.txt must keep that file's content.
        MediaFileUtils.copyAssetFile(context, tmp.getRoot().getPath(), "kept.txt", "sample.txt");
        assertEquals("mine", read(existing));
    }

    @Test
    public void fileExtensionRules() {
        // The extension is the text after the last dot, and it is empty for a trailing dot, no dot
        // or null; "d.x/file" gives "x/file" because a dot in a folder name counts too.
        assertEquals("mp4", MediaFileUtils.getFileExtension("a/b.mp4"));
        assertEquals("", MediaFileUtils.getFileExtension("name."));
        assertEquals("", MediaFileUtils.getFileExtension("noext"));
        assertEquals("", MediaFileUtils.getFileExtension(null));
        assertEquals("x/file", MediaFileUtils.getFileExtension("d.x/file"));
    }

    @Test
    public void saveBitmapReportsAPathItCannotWrite() throws Exception {
        final Exception[] result = new Exception[1];
        // The target is a folder, so the write fails; the assertion follows the call directly, so
        // the callback must already have run when saveBitmap returns.
        ImageUtils.saveBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), tmp.newFolder("taken").getPath(), new SaveCallback() {
            @Override
            public void onComplete(Exception e) {
                result[0] = e;
            }
        });
        assertTrue(result[0] != null);
    }

    @Test
    public void screenAdapterScalesTheActivityAndKnowsAXiaomiWithoutANotch() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowSystemProperties.override("qemu.hw.mainkeys", "1");
        ScreenAdapter.setupDensity(activity.getApplication());
        ScreenAdapter.adjustDensity(activity);
        // After adjustDensity the density equals the screen's width in pixels over 360, for
        // example 480 px giving 1.333, within 0.001.
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels / 360f, activity.getResources().getDisplayMetrics().density, 0.001f);

        // With the manufacturer set to Xiaomi, hasNotch must report no notch.
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(ScreenAdapter.hasNotch(activity));
    }

    @Test
    public void saveBytesWritesOnItsOwnThreadAndReportsErrors() throws Exception {
        final Exception[] result = new Exception[2];
        // The latch counts both callbacks, and await allows 10 s because saveBytes reports from
        // its own thread.
        final CountDownLatch done = new CountDownLatch(2);
        // sub does not exist yet, so the first save must create the parent folder.
        File file = new File(tmp.getRoot(), "sub/photo.jpg");
        byte[] bytes = {1, 2, 3};
        ImageUtils.saveBytes(bytes, file.getPath(), new SaveCallback() {
            @Override
            public void onComplete(Exception e) {
                result[0] = e;
                done.countDown();
            }
        });
        File folder = tmp.newFolder("taken");
        // Saving to a path that is a folder must report an error and leave the folder in place.
        ImageUtils.saveBytes(bytes, folder.getPath(), new SaveCallback() {
            @Override
            public void onComplete(Exception e) {
                result[1] = e;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(result[0]);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertTrue(result[1] != null);
        assertTrue(folder.isDirectory());
    }

    @Test
    public void capitalizeWordsAndOneDecimal() {
        // Underscores, hyphens and runs of spaces all split words and become single spaces; each
        // word's first letter is upper-cased, and a leading digit stays as it is.
        assertEquals("Pink Lady Rosy", FormatUtil.capitalizeWords("pink_lady-rosy"));
        assertEquals("Ab 1x", FormatUtil.capitalizeWords("ab  1x"));
        // 1.45f comes out as 1.5, and a whole number keeps one decimal, so 2f gives 2.0.
        assertEquals("1.5", FormatUtil.formatOneDecimal(1.45f));
        assertEquals("2.0", FormatUtil.formatOneDecimal(2f));
    }

    @Test
    public void repeatedCallIsSameCodeWithinOneSecondOfTheAcceptedCall() throws Exception {
        // The first call with a code is accepted, and an immediate repeat of the same code is
        // refused.
        assertFalse(AppCheckUtils.isRepeatedCall(5));
        assertTrue(AppCheckUtils.isRepeatedCall(5));
        assertFalse(AppCheckUtils.isRepeatedCall(6));
        // Only the last accepted code counts, so 5 is accepted after 6; past one second, the same
        // code is accepted again.
        assertFalse(AppCheckUtils.isRepeatedCall(5));
        Thread.sleep(1100);
        assertFalse(AppCheckUtils.isRepeatedCall(5));
    }

    private static String read(File file) throws Exception {
        // Decodes the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
