/*
 * These Robolectric tests cover the feedback screen, the reply-polling service and the JSON
 * helpers against a stub server. Each test starts the server on a free port and passes its URL
 * through the "feedback.server" system property. The conversation is stored in CHATDATA.txt in a
 * per-product directory. The "cache" preferences hold the unsent draft under "content_cache" and
 * the newest reply time under "time". The Gallery provider serves one picture for the image-pick
 * flow, and await polls while idling the main looper, so results posted from background work can
 * be asserted.
 */
package com.camera.function.main.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.camera.s9.camera.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.FeedbackServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Matches the product name the camera screen puts in its feedback intent, so the per-product
     * directory and the posted product_name agree.
     */
    private static final String PRODUCT = "s9 camera";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screen uses for its draft and reply time, so the tests can
     * seed and inspect it.
     */
    private final SharedPreferences cache = context.getSharedPreferences("cache", 0);
    private FeedbackServer server;
    private ActivityController<FeedBackMoreActivity> controller;

    /** The gallery a picture is picked from: one picture with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself, so the test hands it the file
         * through this field before the pick.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri and the selection and returns one row holding the file path.
         * MatrixCursor.addRow needs as many values as there are columns, so callers must ask for a
         * single column.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the picture read-only, which is enough for the screen to read and encode it.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, and its real URL is then published for the
        // screen to use.
        server = FeedbackServer.start(0);
        System.setProperty("feedback.server", server.url());
    }

    @After
    public void stopServer() {
        // Runs after every test; failedSendKeepsTheTextAndSaysWhy has already stopped it once by
        // then.
        server.stop();
    }

    private FeedBackMoreActivity open() throws Exception {
        // Same action and extras the camera screen sends, so this intent opens the screen the way
        // the app does.
        Intent intent = new Intent("feedback.intent.openactivity").putExtra("product_name", PRODUCT)
                .putExtra("product_version", "1.0").putExtra("product_version_code", "1");
        controller = Robolectric.buildActivity(FeedBackMoreActivity.class, intent).setup();
        // Idling runs the loading work the screen posts while it starts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each time so
        // results posted from other threads arrive. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static void send(FeedBackMoreActivity activity, String message, String address) {
        // Resetting the toasts first means toast() later sees only the toast this send produced.
        ShadowToast.reset();
        activity.messageEdit.setText(message);
        ((TextView) activity.findViewById(R.id.feedback_et_address)).setText(address);
        activity.findViewById(R.id.feedback_btn_submit).performClick();
    }

    private static String chatFile() {
        return FeedbackFileStore.read(FeedbackFileStore.directoryFor(PRODUCT), "CHATDATA.txt");
    }

    private void toast(int id) throws Exception {
        // Waits for any toast to appear, then checks that its text is the expected string
        // resource.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsCachedConversationAndRestoresUnsentText() throws Exception {
        // The stored reply is unread and has type 1, and the question has type 0; the list shows
        // them in stored order.
        FeedbackFileStore.save("[{\"time\":\"2024-05-01 10:00:00\",\"content\":\"answer\",\"type\":1,\"read\":false,"
                + "\"timestamp\":5},{\"time\":\"2024-04-30 09:00:00\",\"content\":\"question\",\"type\":0,\"read\":true}]",
                FeedbackFileStore.directoryFor(PRODUCT), "CHATDATA.txt");
        // commit() writes synchronously, so the draft is there before the screen reads it on open.
        cache.edit().putString("content_cache", "draft").commit();
        FeedBackMoreActivity activity = open();
        await(() -> activity.chatAdapter.getCount() == 2);
        View row = activity.chatAdapter.getView(0, null, null);
        assertEquals("answer", ((TextView) row.findViewById(R.id.feedback_item_content)).getText().toString());
        assertEquals("question", activity.chatEntries.get(1).content);
        assertEquals("draft", activity.messageEdit.getText().toString());
        // A restored non-empty draft makes the submit button clickable without any typing.
        assertTrue(activity.findViewById(R.id.feedback_btn_submit).isClickable());
    }

    @Test
    public void sendPostsFeedbackAndPutsItOnTopOfTheConversation() throws Exception {
        cache.edit().putString("content_cache", "old draft").commit();
        FeedBackMoreActivity activity = open();
        send(activity, "The flash is slow", "me@example.org");
        // The progress dialog is up while the post is in flight and is gone once the success toast
        // appears.
        assertTrue(activity.progressDialog.isShowing());
        toast(R.string.feedback_succeed);
        assertFalse(activity.progressDialog.isShowing());
        JSONObject posted = new JSONObject(server.feedback().get(0));
        assertEquals("The flash is slow", posted.getString("content"));
        assertEquals("me@example.org", posted.getString("email"));
        // The posted uid is the same one the helper reports, which is also the key the server uses
        // for replies.
        assertEquals(FeedbackJsonHelper.uid(), posted.getString("uid"));
        assertEquals(PRODUCT, posted.getString("product_name"));
        // With no picture picked, the payload has no image field at all.
        assertFalse(posted.has("image"));
        assertEquals("The flash is slow", activity.chatEntries.get(0).content);
        // The sent message goes to the top of the conversation as type 0, the user's own side.
        assertEquals(0, activity.chatEntries.get(0).type);
        // After a successful send the draft is blanked to "" rather than removed.
        assertEquals("", cache.getString("content_cache", null));
        assertEquals("", activity.messageEdit.getText().toString());

        // The conversation file is written out after stop, so the test waits for the message to
        // appear in it.
        controller.stop();
        await(() -> chatFile().contains("The flash is slow"));
    }

    @Test
    public void pickedPictureIsNamedAndSentAsBase64() throws Exception {
        Gallery.picture = tmp.newFile("shot.jpg");
        Files.write(Gallery.picture.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        FeedBackMoreActivity activity = open();
        activity.findViewById(R.id.feedback_rl_addimage).performClick();
        // Clicking add-image starts a pick for a result on the external images store, which the
        // test then answers with a gallery uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, FeedBackMoreActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/7")));
        // The name shown is the last segment of the path the provider returned, and the image row
        // becomes visible.
        assertEquals("shot.jpg", activity.imageNameView.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_layout).getVisibility());

        send(activity, "See the picture", "");
        toast(R.string.feedback_succeed);
        JSONObject posted = new JSONObject(server.feedback().get(0));
        // The file name is sent as screenshot and its bytes as Base64 in image; a non-empty decode
        // shows the content was attached.
        assertEquals("shot.jpg", posted.getString("screenshot"));
        assertTrue(Base64.decode(posted.getString("image"), Base64.DEFAULT).length > 0);
    }

    @Test
    public void failedSendKeepsTheTextAndSaysWhy() throws Exception {
        FeedBackMoreActivity activity = open();
        // With the server gone the post fails, and the generic failure toast is shown.
        server.stop();
        send(activity, "kept", "");
        toast(R.string.feedback_fail);
        // On failure the text stays both in the draft cache and in the edit box, and nothing is
        // added to the conversation.
        assertEquals("kept", cache.getString("content_cache", null));
        assertEquals("kept", activity.messageEdit.getText().toString());
        assertTrue(activity.chatEntries.isEmpty());

        cache.edit().clear().commit();
        // With no active network the send fails early with its own message and still saves the
        // draft.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(activity, "offline", "");
        toast(R.string.feedback_fail_by_without_network);
        assertEquals("offline", cache.getString("content_cache", null));
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void emptyMessageSendsNothing() throws Exception {
        FeedBackMoreActivity activity = open();
        Button submit = (Button) activity.findViewById(R.id.feedback_btn_submit);
        // The submit button is not clickable while the message is empty.
        assertFalse(submit.isClickable());
        activity.messageEdit.setText("x");
        assertTrue(submit.isClickable());
        // Typing makes it clickable and switches it to the blue background.
        assertEquals(R.drawable.feedback_btn_blue_bg, shadowOf(submit.getBackground()).getCreatedFromResId());
        // Sending an empty message turns the button gray and unclickable again.
        send(activity, "", "");
        assertFalse(submit.isClickable());
        assertEquals(R.drawable.feedback_btn_gray_bg, shadowOf(submit.getBackground()).getCreatedFromResId());
        // The pause and idle give any post a chance to happen before asserting that none was made
        // and no toast was shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.feedback().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The screen matches the action by identity: true while no other sandbox interned it first. */
    @Test
    public void polledRepliesReachTheOpenScreenWhichKeepsTheNewestTime() throws Exception {
        // A reply addressed to another uid is also queued, so the single entry asserted below
        // shows that only this install's replies are taken.
        server.addReply("another-install", "not yours");
        server.addReply(FeedbackJsonHelper.uid(), "Fixed in the next version");
        FeedBackMoreActivity activity = open();
        ServiceController<GetFeedBackService> service = Robolectric.buildService(GetFeedBackService.class).create();
        // onBind is called directly, as a bound client would cause, and this starts the polling
        // whose reply reaches the open screen.
        service.get().onBind(new Intent());
        await(() -> activity.chatEntries.size() == 1);
        FeedbackEntry reply = activity.chatEntries.get(0);
        assertEquals("Fixed in the next version", reply.content);
        assertFalse(reply.read);
        // The reply's timestamp is saved as the newest reply time.
        assertEquals(reply.timestamp, cache.getLong("time", 0));
        // Unbinding stops the polling for this service before the test ends.
        service.get().onUnbind(new Intent());
    }

    @Test
    public void startedServiceAddsRepliesToTheCachedConversation() throws Exception {
        FeedbackFileStore.save("[{\"content\":\"question\",\"type\":0,\"read\":true}]",
                FeedbackFileStore.directoryFor(PRODUCT), "CHATDATA.txt");
        server.addReply(FeedbackJsonHelper.uid(), "answer");
        // The flag is static and may still be true from an earlier test, so it is cleared before
        // the service is started.
        GetFeedBackService.updatesDone = false;
        Robolectric.buildService(GetFeedBackService.class).create().startCommand(0, 1);
        await(() -> GetFeedBackService.updatesDone);
        // The reply is put before the stored question and saved back to the same file, as type 1.
        List<FeedbackEntry> chat = FeedbackJsonHelper.parseEntries(chatFile());
        assertEquals(Arrays.asList("answer", "question"), Arrays.asList(chat.get(0).content, chat.get(1).content));
        assertEquals(1, chat.get(0).type);
    }

    @Test
    public void payloadCarriesTheFirstRequestAndLeavesOutUnsetFields() throws Exception {
        // An empty request list gives an empty string, not an empty JSON object.
        assertEquals("", FeedBackMoreActivity.buildPayloadJson(Collections.<FeedbackRequest>emptyList()));
        FeedbackRequest first = new FeedbackRequest();
        first.uid = "u1";
        first.content = "hello";
        first.email = "";
        first.phoneModel = "Pixel";
        first.productVersionCode = "7";
        FeedbackRequest second = new FeedbackRequest();
        second.content = "later";
        // Only the first request is encoded; the second one's content does not appear.
        JSONObject json = new JSONObject(FeedBackMoreActivity.buildPayloadJson(Arrays.asList(first, second)));
        assertEquals("hello", json.getString("content"));
        // An empty email is kept as "", while fields never set, image and screenshot, are left
        // out. Field names are written in snake case, so phoneModel becomes phone_model.
        assertEquals("", json.getString("email"));
        assertEquals("Pixel", json.getString("phone_model"));
        assertEquals("7", json.getString("product_version_code"));
        assertFalse(json.has("image") || json.has("screenshot"));
    }

    @Test
    public void replyParsingMakesUnreadRepliesAndSkipsWhatIsNotJson() {
        List<FeedbackEntry> replies = FeedbackJsonHelper.parseReply(
                "[{\"content\":\"new\",\"time\":1700000000000},{\"content\":\"old\",\"time\":1600000000000}]");
        assertEquals(2, replies.size());
        FeedbackEntry first = replies.get(0);
        assertEquals("new", first.content);
        assertEquals(1, first.type);
        assertFalse(first.read);
        assertEquals(1700000000000L, first.timestamp);
        // The time text is formatted in the default time zone with the same pattern, so the
        // expected string is built the same way instead of being fixed.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), first.time);
        assertEquals("old", replies.get(1).content);
        // Text that is not JSON gives an empty list rather than an exception.
        assertTrue(FeedbackJsonHelper.parseReply("<html>error</html>").isEmpty());
    }
}
