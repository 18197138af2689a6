/*
 * Wraps the API 27 frame extraction of MediaMetadataRetriever in one call.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * getScaledFrameAtTime exists from API 27.
 */
public final class FrameExtractor {
    private FrameExtractor() {
    }

    public static Bitmap scaledFrame(MediaMetadataRetriever retriever, int width, int height) {
        // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of the video,
        // scaled to fit within width by height.
        return retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
    }
}
