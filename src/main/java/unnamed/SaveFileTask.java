/*
 * Copies a file into public storage off the UI thread and answers Dart on the UI thread. From API
 * 29 the copy goes through MediaStore into the collection matching type; before that it is written
 * straight into the public directory. Any failure along the way, including opening the source,
 * ends in the single catch, which answers "save_failed" with the exception's message.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import buzz.linkx.linkx_flutter.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies source into public storage: an image to Pictures, a video to Movies, anything else to
 * Downloads. An empty name keeps the source's own. The answer, where the copy went or
 * "save_failed", is given on the UI thread.
 */
public final class SaveFileTask implements Runnable {
    public final MainActivity activity;
    public final String source;
    public final String name;
    public final String type;
    public final ResultCallback result;
    /**
     * Stored only; run does not read it.
     */
    public final int kind;

    public SaveFileTask(MainActivity activity, String source, String name, String type, ResultCallback result, int kind) {
        this.activity = activity;
        this.source = source;
        this.name = name;
        this.type = type;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Example: source "/data/x/clip.mp4" with an empty or null name saves as "clip.mp4".
        String fileName = name == null || name.isEmpty() ? new File(source).getName() : name;
        // Only "image" and "video" pick a media folder; any other type, null included, goes to
        // Downloads.
        String directory = "image".equals(type) ? Environment.DIRECTORY_PICTURES
                : "video".equals(type) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
        // The source is opened first, so a missing one leaves nothing behind in public storage.
        try (InputStream input = new FileInputStream(source)) {
            String saved;
            // From API 29 the copy goes through MediaStore, which needs no storage permission for
            // these collections.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The collection follows the same type choice as directory, so the file lands in
                // the folder that matches it.
                Uri collection = "image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // RELATIVE_PATH places the entry in the chosen top-level folder, such as Pictures.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                ContentResolver resolver = activity.getContentResolver();
                Uri uri = resolver.insert(collection, values);
                try (OutputStream output = resolver.openOutputStream(uri)) {
                    copy(input, output);
                }
                // Dart receives a content URI string here, not a file path.
                saved = uri.toString();
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs returns false when the folder already exists; the result is ignored and
                // opening the output then decides.
                folder.mkdirs();
                File target = new File(folder, fileName);
                // FileOutputStream truncates an existing file of the same name, so it is
                // overwritten.
                try (OutputStream output = new FileOutputStream(target)) {
                    copy(input, output);
                }
                saved = target.getAbsolutePath();
            }
            // Success is answered on the UI thread with the URI or path stored in saved.
            activity.runOnUiThread(new ReplyRunnable(29, result, saved));
        } catch (Exception e) {
            // e.getMessage may be null, so Dart can receive "save_failed" with no message.
            activity.runOnUiThread(new CallbackTask(6, new ChannelResultHolder(result), "save_failed", e.getMessage(), null));
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; it closes neither stream, leaving that to
     * the callers' try-with-resources.
     */
    private static void copy(InputStream input, OutputStream output) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
    }
}
