/*
 * Robolectric tests of ShareActivity, the screen that shows a saved photo and shares it. setUp
 * records the local broadcasts the activity sends and clears SdCardUtil's static share targets. It
 * also puts a real 8 x 8 PNG into the media store and keeps its file path in photo. Each test
 * opens the activity with either the extra_output path or the saved edit_extra_output preference,
 * then drives it with clicks. tap waits past the tap interval, and await pumps the main looper
 * until background work, such as image loading or the app scan, has finished.
 */
package com.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.base.common.imageanim.PicViewActivity;
import com.base.common.util.SdCardUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions of each receiver_finish or show_prime_view broadcast, in arrival order; the
     * leave-buttons test clears it for each case.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private String photo;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter("receiver_finish");
        filter.addAction("show_prime_view");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The field is static and outlives a test, so it is nulled here to keep one test's share
        // targets out of the next.
        SdCardUtil.shareTargets = null;
        // the saved photo, in the media store as the camera leaves it
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        // Inserting with only a name and RELATIVE_PATH lets the media store choose the DATA path,
        // which is read back below; no file exists at that path yet.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            photo = cursor.getString(0);
        }
        // The media store holds only the row, so the folders and a decodable PNG are created here
        // for the activity to load.
        new File(photo).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void openShowsPhotoFromExtraOrSavedPathAndIconByEntry() throws Exception {
        // Opened with extra_output, as the camera opens it, the back button shows the
        // back-to-camera icon.
        ShareActivity fromCamera = open(share(photo));
        assertEquals(R.drawable.selector_share_back_to_camera, iconOf(fromCamera, R.id.back_to_home));
        awaitImage(fromCamera.findViewById(R.id.profile_image));

        // apply updates the in-memory preferences at once, so the activity opened next can fall
        // back to this saved path when it has no extra_output.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("edit_extra_output", photo).apply();
        ShareActivity fromHome = open(new Intent(context, ShareActivity.class).putExtra("enter_from_camera", false));
        assertEquals(R.drawable.selector_share_close, iconOf(fromHome, R.id.back_to_home));
        awaitImage(fromHome.findViewById(R.id.profile_image));
        assertEquals(View.VISIBLE, fromHome.findViewById(R.id.prime).getVisibility());
    }

    @Test
    public void shareSendsImageToChooserOrInstalledAppElseTellsWhy() throws Exception {
        install("com.instagram.android", "image/*");
        ShareActivity activity = open(share(photo));
        // hasInstagram is set by the activity's scan of installed apps; waiting for it keeps the
        // taps below from racing that scan.
        await(() -> activity.hasInstagram);

        Intent send = tapAndChoose(activity, R.id.more_share);
        // More share goes to the chooser with no package set, so any app that takes images can
        // receive it.
        assertNull(send.getPackage());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.instagram.android", tapAndChoose(activity, R.id.instagram).getPackage());
        // No twitter package is installed in this test, so the tap only shows a toast.
        tap(activity, R.id.twitter);
        assertEquals("You have not installed this app", ShadowToast.getTextOfLatestToast());

        // A path with no file behind it, and an intent with no path at all, both end in the Error!
        // toast. The toast is reset in between so that the second check cannot pass on the first
        // toast.
        tap(open(share(photo + ".gone")), R.id.more_share);
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(open(new Intent(context, ShareActivity.class)), R.id.more_share);
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsWithin500msOfLastAreIgnored() throws Exception {
        ShareActivity activity = open(share(photo));
        // The first click starts the chooser. The two clicks that follow come within the interval,
        // so they start nothing and show no toast.
        activity.findViewById(R.id.more_share).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.more_share).performClick();
        activity.findViewById(R.id.twitter).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        // After waiting out the interval, the same twitter tap reaches its not-installed toast.
        tap(activity, R.id.twitter);
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareTargetsAreImageTakersMatchedByPackagePart() throws Exception {
        install("com.whatsapp.w4b", "image/*");
        // The facebook filter takes only text/plain, so the scan must not count it as an image
        // share target.
        install("com.facebook.katana", "text/plain");
        ShareActivity activity = open(share(photo));
        await(() -> activity.hasWhatsapp);
        assertEquals(1, SdCardUtil.shareTargets.size());
        assertEquals("com.whatsapp.w4b", SdCardUtil.shareTargets.get(0).packageName);

        // Only com.whatsapp.w4b is installed, yet the whatsapp button works and its send intent
        // names com.whatsapp.
        assertEquals("com.whatsapp", tapAndChoose(activity, R.id.whatsapp).getPackage());
        tap(activity, R.id.facebook);
        assertEquals("You have not installed this app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewTapOpensFileFullScreen() throws Exception {
        ShareActivity activity = open(share(photo));
        activity.findViewById(R.id.profile_image).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(photo, started.getStringExtra("image_file"));

        // Builds the viewer from the exact intent the share screen started, then waits for the
        // first content child to get a drawable.
        PicViewActivity view = Robolectric.buildActivity(PicViewActivity.class, started).setup().get();
        awaitImage(((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void leaveButtonsFinishAndUpgradeButtonsOpenPrime() {
        // Id 0 stands for the back key. Each expected string is "finish", if the activity
        // finished, followed by the broadcasts it sent. back_up and back finish without a
        // broadcast; back_to_home and make_again also send receiver_finish; remove_ad and prime
        // only send show_prime_view.
        int[] ids = {R.id.back_up, R.id.back_to_home, R.id.make_again, R.id.remove_ad, R.id.prime, 0};
        String[] expected = {"finish", "finish receiver_finish", "finish receiver_finish",
                "show_prime_view", "show_prime_view", "finish"};
        for (int i = 0; i < ids.length; i++) {
            broadcasts.clear();
            ShareActivity activity = open(share(photo));
            if (ids[i] == 0) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                activity.findViewById(ids[i]).performClick();
            }
            // Draining the main looper delivers any broadcasts posted to it before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder got = new StringBuilder(activity.isFinishing() ? "finish" : "");
            for (String action : broadcasts) {
                got.append(' ').append(action);
            }
            assertEquals(expected[i], got.toString().trim());
        }
    }

    private Intent share(String path) {
        return new Intent(context, ShareActivity.class).putExtra("extra_output", path);
    }

    private static ShareActivity open(Intent intent) {
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** A tap after the 500 ms that the buttons wait between taps. */
    private static void tap(ShareActivity activity, int id) throws InterruptedException {
        // Sleeping 510 ms rather than 500 leaves a margin, so the tap lands after the interval.
        Thread.sleep(510);
        activity.findViewById(id).performClick();
    }

    /** The share intent of the chooser that the tap starts. */
    private static Intent tapAndChoose(ShareActivity activity, int id) throws InterruptedException {
        tap(activity, id);
        // Fails if the tap started nothing or started something other than a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void install(String packageName, String type) {
        // Registers a fake activity with an ACTION_SEND filter for the given MIME type in the
        // shadow package manager, so the activity's scan can find the package.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
    }

    private static int iconOf(ShareActivity activity, int id) {
        // Compares the resource the drawable was created from, not its pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void awaitImage(View view) throws Exception {
        await(() -> ((ImageView) view).getDrawable() != null);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 500 rounds, each idling the main looper and then sleeping 10 ms, about 5 s
        // in all. The final call turns a timeout into a failed assertion.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
