/*
 * Holds ten image views for the caller to place. load stores a path and a time range, and update
 * reads evenly spaced frames of that range on a new thread. Each frame is posted to its view on
 * the main thread.
 */
package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Ten image views showing frames spread evenly over a part of a video. */
public class ThumbnailStrip {
    private static final int COUNT = 10;
    public final List<ImageView> thumbViews = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private long startUs;
    private long endUs;

    public ThumbnailStrip(Context context) {
        for (int i = 0; i < COUNT; i++) {
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Width 0 with weight 1 makes the ten views share a horizontal LinearLayout equally.
            view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            thumbViews.add(view);
        }
    }

    /**
     * Only stores the range; nothing is read until update.
     */
    public void load(String path, long startUs, long endUs) {
        this.path = path;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public void clear() {
        for (ImageView view : thumbViews) {
            view.setImageBitmap(null);
        }
    }

    /** Reads the frames on a worker thread and shows each as it comes. */
    public void update() {
        // Copies are taken before the thread starts, so a load during the run does not change it.
        final String source = path;
        final long start = startUs;
        final long end = endUs;
        if (source == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(source);
                    for (int i = 0; i < COUNT; i++) {
                        // Frame i is at start + (end - start) * i / 10, so a range of 0 to
                        // 10,000,000 µs gives 0 s, 1 s and so on up to 9 s, never the end itself.
                        // CLOSEST_SYNC takes the nearest sync frame, which may differ from that
                        // time.
                        final Bitmap frame = retriever.getFrameAtTime(start + (end - start) * i / COUNT,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        final ImageView view = thumbViews.get(i);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null frame clears its view.
                                view.setImageBitmap(frame);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    // an unreadable file leaves the strip empty
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // already released
                    }
                }
            }
        }).start();
    }
}
