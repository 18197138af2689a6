package buzz.linkx.linkx_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocaleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.LocaleList;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import unnamed.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private Dart dart;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(activity.get());
    }

    private File sourceFile(String name) throws Exception {
        // The tests check only names, folders and URIs, so three arbitrary bytes serve as content.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private List<Object> save(String source, String name, String type) {
        Map<String, Object> file = new HashMap<>();
        file.put("source", source);
        file.put("name", name);
        file.put("type", type);
        List<Object> answer = dart.call("push", "saveFile", file);
        // saveFile answers asynchronously, so this waits up to 10 s, idling the main looper, until
        // the reply arrives.
        Dart.waitFor(() -> !answer.isEmpty());
        return answer;
    }

    private static ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // The newest insert statement belongs to the latest save.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /** Keeps the answers a save gets, as Dart's channel would. */
    private static final class Answers implements ResultCallback {
        final List<Object> answers = new java.util.ArrayList<>();

        public void success(Object result) {
            answers.add(result);
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Errors are flattened to "code: message" so they compare as strings; the details are
            // dropped.
            answers.add(errorCode + ": " + errorMessage);
        }

        public void notImplemented() {
            answers.add("notImplemented");
        }
    }

    @Test
    public void opensInChineseWithTheBridgeAttached() {
        // state reports "disconnected" before push starts, an unknown method gets a bare null
        // reply, and the app locale is zh-CN once the activity is set up.
        assertEquals(Collections.singletonList(Collections.singletonList("disconnected")), dart.call("push", "state", null));
        assertEquals(Collections.singletonList(null), dart.call("push", "unknown", null));
        assertEquals(LocaleList.forLanguageTags("zh-CN"), app.getSystemService(LocaleManager.class).getApplicationLocales());
    }

    @Test
    public void callIntentsShowOverTheLockScreen() {
        assertFalse(shadowOf(activity.get()).getShowWhenLocked());
        // Only an intent with linkx_call_action "accept" makes a new activity show over the lock
        // screen and turn the screen on.
        MainActivity accepted = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("linkx_call_action", "accept")).setup().get();
        assertTrue(shadowOf(accepted).getShowWhenLocked());
        assertTrue(shadowOf(accepted).getTurnScreenOn());

        // For an activity already running, a new intent whose payload has event_type "message"
        // leaves the lock screen flag off, and one with event_type "call_invite" turns it on.
        activity.newIntent(new Intent().putExtra("linkx_push_payload", "{\"event_type\":\"message\"}"));
        assertFalse(shadowOf(activity.get()).getShowWhenLocked());
        activity.newIntent(new Intent().putExtra("linkx_push_payload", "{\"event_type\":\"call_invite\"}"));
        assertTrue(shadowOf(activity.get()).getShowWhenLocked());
    }

    @Test
    public void saveFilePutsEachTypeInItsFolder() throws Exception {
        String source = sourceFile("photo.png").getPath();
        // The reply is the new item's content URI, and the first insert in the shadow resolver
        // gets id 1.
        assertEquals(Collections.singletonList(Collections.singletonList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1")),
                save(source, "a.png", "image"));
        assertEquals("Pictures", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("a.png", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        save(source, "b.mp4", "video");
        assertEquals("Movies", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // An empty name falls back to the source file's name, and type "file" goes to Download.
        save(source, "", "file");
        assertEquals("Download", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("photo.png", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // A missing source gives an error reply, and the first element of that reply is the code
        // save_failed.
        List<?> missing = (List<?>) save(source + ".missing", "", "file").get(0);
        assertEquals("save_failed", missing.get(0));
    }

    @Test
    public void permissionAnswerFinishesThePendingSave() throws Exception {
        MainActivity main = activity.get();
        String[] permission = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        Answers granted = new Answers();
        // Sets the fields that a save leaves while it waits for storage permission, then delivers
        // the permission answer directly with request code 4401.
        main.pendingSaveResult = granted;
        main.pendingSaveSource = sourceFile("doc.txt").getPath();
        main.onRequestPermissionsResult(4401, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Dart.waitFor(() -> !granted.answers.isEmpty());
        // The granted save lands in Downloads under the source's own name, doc.txt.
        assertEquals(Collections.singletonList(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), granted.answers);
        assertEquals("doc.txt", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        Answers denied = new Answers();
        main.pendingSaveResult = denied;
        main.pendingSaveSource = "doc.txt";
        main.onRequestPermissionsResult(4401, permission, new int[]{PackageManager.PERMISSION_DENIED});
        // A second answer with no new pending save adds nothing to denied, so the first answer
        // must have cleared the pending callback.
        main.onRequestPermissionsResult(4401, permission, new int[0]);
        Answers interrupted = new Answers();
        main.pendingSaveResult = interrupted;
        main.pendingSaveSource = "doc.txt";
        // An empty grant array, as with an interrupted request, gets the same save_failed answer
        // as a denial.
        main.onRequestPermissionsResult(4401, permission, new int[0]);
        assertEquals(Collections.singletonList("save_failed: 请允许存储权限后再保存"), denied.answers);
        assertEquals(denied.answers, interrupted.answers);
    }

    @Test
    public void notificationSettingsOpenOrFallBackToDetails() {
        dart.call("push", "openNotificationSettings", null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // Where no screen handles the notification settings, the app details open.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + app.getPackageName()));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.android.settings";
        handler.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, handler);
        dart.call("push", "openNotificationSettings", null);
        assertEquals(details.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void videoThumbnailIsWrittenInsideTheDataDirectory() throws Exception {
        String video = sourceFile("clip.mp4").getPath();
        // 18 and 19 are MediaMetadataRetriever's METADATA_KEY_VIDEO_WIDTH and
        // METADATA_KEY_VIDEO_HEIGHT keys, which give a 1920x1080 video.
        ShadowMediaMetadataRetriever.addMetadata(video, 18, "1920");
        ShadowMediaMetadataRetriever.addMetadata(video, 19, "1080");
        // Frames sit at 0, 1 and 2 seconds, with times in microseconds.
        for (long time = 0; time < 3_000_000; time += 1_000_000) {
            ShadowMediaMetadataRetriever.addFrame(video, time, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        }
        // The shadow returns a scaled 640x360 frame at time 0, the size the thumbnail is expected
        // to have.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video), 0, 640, 360,
                Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // The target folder lies inside dataDir and is created before the call.
        File folder = new File(app.getApplicationInfo().dataDir, "thumbnails");
        folder.mkdirs();

        Map<String, Object> inside = new HashMap<>();
        inside.put("path", video);
        inside.put("dir", folder.getPath());
        List<Object> answer = dart.call("push", "videoThumbnail", inside);
        Dart.waitFor(() -> !answer.isEmpty());
        File thumbnail = new File((String) ((List<?>) answer.get(0)).get(0));
        // The returned path is already canonical, so its parent equals the folder's canonical
        // form.
        assertEquals(folder.getCanonicalFile(), thumbnail.getParentFile());
        byte[] jpeg = Files.readAllBytes(thumbnail.toPath());
        // 0xFF 0xD8 begins every JPEG file.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The longer side is 640, matching the scaled frame.
        assertEquals(640, Math.max(decoded.getWidth(), decoded.getHeight()));

        // A directory outside the data directory is refused with thumbnail_failed, and nothing is
        // written into it.
        File outside = Files.createTempDirectory("outside").toFile();
        Map<String, Object> escape = new HashMap<>(inside);
        escape.put("dir", outside.getPath());
        List<Object> failed = dart.call("push", "videoThumbnail", escape);
        Dart.waitFor(() -> !failed.isEmpty());
        assertEquals("thumbnail_failed", ((List<?>) failed.get(0)).get(0));
        assertArrayEquals(new String[0], outside.list());
    }
}
