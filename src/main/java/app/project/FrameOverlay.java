/*
 * Describes an animated frame overlay read from a JSON template and drawn from numbered image
 * sheets stored in the app's assets. The constructor copies the data fields and keeps the clip
 * array as text. buildClipTimeline turns that array into TemplateClip entries with start and end
 * times for a given length. getFrameBitmap then walks those entries with a cursor that only moves
 * forward, maps a time to a sheet index and loads that image through loadSheetBitmap.
 * buildClipTimeline must run before getFrameBitmap, and again to start over from the first clip.
 */
package app.project;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameOverlay implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * These defaults stay for any field the JSON lacks, because reading the data block stops at
     * the first missing key.
     */
    public int version = 1;

    public String orientation = "lanscape";

    public String name = "";

    public String folder = "";

    public String thumbnail = "";

    public int totalClips = 0;

    public int frameRate = 0;

    public String fileFormat = "";

    public int imageNo = 1;

    public int totalSheets = 0;

    public String dataJson = "{}";

    public int loopSheetTotal = 0;

    /**
     * Cursor state that getFrameBitmap uses and buildClipTimeline resets: the frame length in
     * microseconds, the current clip, the end time of the clip last left, and the loop clip
     * already drawn (-1 for none).
     */
    long frameDurationUs;
    int clipIndex = 0;
    long clipEndTime = 0;
    int loopClipIndex = 0;

    private ArrayList spareList = new ArrayList();

    /**
     * Holds TemplateClip entries in JSON order; buildClipTimeline rebuilds it.
     */
    private ArrayList clips = new ArrayList();
    private String clipsJson = "[]";

    /**
     * A null object gives a template named "None" with no clips. The version is read in its own
     * try, so a missing version keeps 1 and the data block is still read. Inside the data block, a
     * missing key stops reading, later fields keep their defaults and loopSheetTotal is not
     * computed.
     */
    public FrameOverlay(JSONObject jdata) {
        if(jdata == null) {
            this.name = "None";
            return;
        }

        try {
            this.version = Integer.valueOf(jdata.getString("version"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            dataJson = jdata.getJSONObject("data").toString();
            JSONObject origin = jdata.getJSONObject("data");
            this.orientation = origin.getString("orientation");

            this.name  = origin.getString("name");
            this.folder = origin.getString("folder");
            this.thumbnail = origin.getString("thumbnail");

            this.totalClips = Integer.valueOf(origin.getString("totalClips"));
            this.frameRate  = Integer.valueOf(origin.getString("frameRate"));
            this.fileFormat = origin.getString("fileFormat");
            this.imageNo    = Integer.valueOf(origin.getString("imageNo"));
            this.totalSheets = Integer.valueOf(origin.getString("totalSheets"));
            this.clipsJson   = origin.getJSONArray("clips").toString();

            sumSheetCounts();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Sums the sheets of the clips after the first loop clip, up to the next loop clip */
    private void sumSheetCounts() {
        JSONArray jclips = null;
        try {
            jclips = new JSONArray(getClipsJson());
            for (int cidx = 0; cidx < jclips.length(); cidx++) {
                String loopType = jclips.getJSONObject(cidx).getString("loopType");
                // Only the first loop clip counts, and the clips after it are summed until the
                // next loop clip or the end. For [non_loop 5, loop 3, non_loop 4, non_loop 2] the
                // total is 4 + 2 = 6. The sum is added to the existing value, so this relies on
                // running once.
                if(loopType.equals("loop") == true) {
                    for(int c2 = cidx + 1; c2 < jclips.length(); c2++) {
                        JSONObject jc = jclips.getJSONObject(c2);
                        if(jc.getString("loopType").equals("loop") == true)
                            break;
                        int sh = Integer.valueOf(jc.getString("sheet"));
                        loopSheetTotal += sh;
                    }
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Bitmap getFrameBitmap(long usFrame, Context context) {
        // The pad width comes from imageNo: imageNo 3 gives "%03d", so sheet 7 becomes "007".
        String sf = "%0" + String.format("%d", imageNo) + "d";
        if(clips == null || clips.size() <= 0)
            return null;
        if(clipIndex >= clips.size())
            return null;
        TemplateClip clip = (TemplateClip)clips.get(clipIndex);
        // A time outside the current clip moves the cursor to the next clip and tries again. The
        // cursor never moves back, so times must not decrease, and once past the last clip every
        // call returns null. clipEndTime keeps the end of the clip just left, and sheet indexes
        // are counted from it.
        if(usFrame < clip.startTime  || usFrame > clip.endTime) {
            clipEndTime = clip.endTime;
            clipIndex++;
            return getFrameBitmap(usFrame, context);
        }
        // A loop clip yields a bitmap only on the first call that lands in it; later calls for the
        // same clip return null because loopClipIndex then matches.
        if(clip.loopType.equals("loop") == true) {
            if(loopClipIndex == clipIndex) {
                return null;
            }
            if(sf != null && sf.length() > 0) {
                // The sheet index is the number of frames since the previous clip ended, capped at
                // the last sheet. At 40000 µs frames, time 1,000,000 after a clip that ended at
                // 400,000 gives 15, which becomes 4 if the clip has 5 sheets.
                int sidx = (int)((usFrame  - clipEndTime ) / frameDurationUs);
                if(sidx >= (int)clip.sheetCount)
                    sidx = (int)clip.sheetCount - 1;
                Bitmap bmp = loadSheetBitmap(context, clip.clipName, sf, sidx, fileFormat);
                loopClipIndex = clipIndex;
                return bmp;
            }
            loopClipIndex = clipIndex;

        } else if(clip.loopType.equals("non_loop") == true) {
            // A non_loop clip with no sheets draws nothing, and any other loopType also falls
            // through to the final null.
            if(clip.sheetCount <= 0)
                return null;

            if(clip.sheetCount != 0 && sf != null && sf.length() > 0) {
                int sidx = (int)((usFrame  - clipEndTime ) / frameDurationUs);
                if(sidx >= (int)clip.sheetCount)
                    sidx = (int)clip.sheetCount - 1;
                return loadSheetBitmap(context, clip.clipName, sf, sidx, fileFormat);
            }
        }
        return null;
    }

    /**
     * Builds the clip list with start and end times in microseconds
     * for a total duration of usTime.
     */
    public void buildClipTimeline(long usTime) {
        if(clips.size() > 0)
            clips.removeAll(clips);

        // Computed in float, so 30 fps gives 33333 µs. A frameRate of 0 makes the float infinite,
        // and the long cast turns that into Long.MAX_VALUE.
        frameDurationUs = (long)(1000000.0f * (1.0f / frameRate));

        clipIndex = 0;
        clipEndTime = 0;
        // -1 means no loop clip has been drawn yet, so the first loop clip reached will produce
        // its image.
        loopClipIndex = -1;
        JSONArray jclips = null;
        try {
            jclips = new JSONArray(getClipsJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            long foffset = 0;
            for (int cidx = 0; cidx < jclips.length(); cidx++) {

                JSONObject jc = jclips.getJSONObject(cidx);

                String cmode = jc.getString("clipMode");
                String lt    = jc.getString("loopType");
                String cname = jc.getString("clipName");
                int sidx  = Integer.valueOf(jc.getString("sheet"));
                TemplateClip clip = new TemplateClip();
                clip.mode  = cmode;
                clip.clipName = cname;
                clip.loopType = lt;
                // A non-loop clip lasts sheet × frame length and starts right where the previous
                // clip ended.
                if(lt.equals("loop") == false) {
                    clip.sheetCount = sidx;
                    clip.startTime  = foffset;
                    foffset += (sidx * frameDurationUs);
                    clip.endTime    = foffset;
                } else {
                    clip.sheetCount = sidx;
                    clip.startTime  = foffset;

                    /* The loop ends early enough for the sheets of the following clip */
                    if(cidx + 1 < jclips.length()) {
                        // For 10,000,000 µs total, 40000 µs frames and [non_loop 10, loop 5,
                        // non_loop 20]: the first clip spans 0–400,000, the loop spans
                        // 400,000–9,200,000 and the last spans 9,200,000–10,000,000. The loop's
                        // own sheetCount was stored before sidx is overwritten here.
                        jc = jclips.getJSONObject(cidx + 1);
                        String sheet = jc.getString("sheet");
                        lt = jc.getString("loopType");
                        sidx = Integer.valueOf(sheet);
                        foffset = usTime - sidx * frameDurationUs;
                        clip.endTime = foffset;
                    } else {
                        clip.endTime = usTime;
                    }
                }
                // The list was emptied above, so inserting at cidx appends in JSON order.
                this.clips.add(cidx, clip);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getClipsJson() {
        return clipsJson;
    }

    public Bitmap loadSheetBitmap(Context context, String clip, String format, int sidx, String ext) {
        // Reads template/<folder>/<clip>/<padded index>.<ext> from assets; if the asset cannot be
        // opened, the stack trace is printed and null is returned.
        String filen = String.format(format, sidx) + "." + ext;
        AssetManager amngr = context.getAssets();
        InputStream s = null;
        Bitmap bmp = null;
        try {
            s = amngr.open("template/" + folder + "/" + clip + "/" + filen);
            bmp = BitmapFactory.decodeStream(s);
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Returns null for an empty thumbnail name; otherwise reads template/<folder>/<thumbnail> from
     * assets and also returns null if opening fails.
     */
    public Bitmap loadThumbnail(Context context) {
        if(thumbnail == null || thumbnail.length() <= 0)
            return null;
        AssetManager amngr = context.getAssets();
        InputStream s = null;
        Bitmap bmp = null;
        try {
            s = amngr.open("template/" + folder + "/" + thumbnail);
            bmp = BitmapFactory.decodeStream(s);
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

}
