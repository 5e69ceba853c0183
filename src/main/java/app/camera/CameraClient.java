package app.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import app.ble.CameraLink;
import app.camera.protocol.CameraState;
import app.video.VideoEncoder;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera's files as its replies describe them: names from replies 34/35, details from 36,
 * 46 and 51 for the file named by setCurrentFile.
 */
public class CameraClient {
    private static CameraClient instance;
    /** Set when reply 34/35 says the list is at its end. */
    public static boolean refreshRequested;
    protected final List<MovieFile> movies = new ArrayList<>();
    protected String currentFile = "";

    public static synchronized CameraClient getInstance() {
        if (instance == null) {
            instance = new CameraClient();
        }
        return instance;
    }

    public void setCurrentFile(String name) {
        this.currentFile = name;
    }

    protected MovieFile findMovie(String name) {
        synchronized (this.movies) {
            for (MovieFile movie : this.movies) {
                if (movie.getName().equals(name)) {
                    return movie;
                }
            }
        }
        return null;
    }

    /**
     * Reply 34/35: [command][end flag u32 @4][file name, up to 12 bytes @8]. A new name is added
     * with source type CameraState.timestamp, which marks it as still without details.
     */
    public void handleMediaInfo(ByteBuffer reply) {
        byte[] data = reply.array();
        // String.trim also strips NUL padding, so a 9-byte name padded with zeros reads as that
        // 9-byte name.
        String name = new String(data, 8, 12, StandardCharsets.UTF_8).trim();
        // A reply carrying the end flag only marks the list as complete; its name bytes are
        // ignored.
        if (CameraState.decodeInt(data, 4, 8) != 0) {
            refreshRequested = true;
        } else if (!name.isEmpty() && findMovie(name) == null) {
            // The camera names its files by kind: .jpg photos, .mp4 whole movies, .tlv time-lapse
            // frame sets, any other name streamed frame sets.
            String lower = name.toLowerCase();
            // The suffix is lowercased first, so "A001.TLV" is type 3 and "IMG.JPG" is type 2.
            int type = lower.endsWith(".jpg") ? 2 : lower.endsWith(".mp4") ? 1 : lower.endsWith(".tlv") ? 3 : 0;
            MovieFile movie = new MovieFile(name, type, null, 0, 0, 0, 0, 0, 0, 0);
            // Files are appended in the order the replies arrive, and an empty or already listed
            // name is skipped.
            movie.setSourceType(CameraState.timestamp);
            synchronized (this.movies) {
                this.movies.add(movie);
            }
        }
    }

    /**
     * Reply 36: [command][time u32 @4][duration u32 @8][width u16 @12][height u16 @14]
     * [frame rate u16 @16][frame count u8 @18][status u8 @19].
     */
    public void handleRawInfo(ByteBuffer reply) {
        // The details go to the file named by setCurrentFile. Set it before the reply arrives, or
        // the reply is dropped.
        MovieFile movie = findMovie(this.currentFile);
        if (movie == null) {
            return;
        }
        byte[] data = reply.array();
        movie.setDateTaken(CameraState.decodeInt(data, 4, 8));
        // The time also names the file in the camera's reply to opening it (65573).
        movie.setId(CameraState.decodeInt(data, 4, 8));
        movie.setFileSize(CameraState.decodeInt(data, 8, 12));
        movie.setWidth(CameraState.decodeInt(data, 12, 14));
        movie.setHeight(CameraState.decodeInt(data, 14, 16));
        movie.setFrameRate(CameraState.decodeInt(data, 16, 18));
        // This holds only one byte. Reply 46 later overwrites it with the full u32 count.
        movie.setFrameCount(CameraState.decodeInt(data, 18, 19));
        // The status byte replaces the CameraState.timestamp marker set when the name was listed.
        movie.setSourceType(CameraState.decodeInt(data, 19, 20));
    }

    /** Reply 46: [command][file id u32 @4][frame count u32 @8][external u8 @12]. */
    public void handleDeviceInfo(ByteBuffer reply) {
        MovieFile movie = findMovie(this.currentFile);
        if (movie == null) {
            return;
        }
        byte[] data = reply.array();
        movie.setId(CameraState.decodeInt(data, 4, 8));
        movie.setFrameCount(CameraState.decodeInt(data, 8, 12));
        // Only a byte of exactly 1 counts as set.
        movie.setHdr(data[12] == 1);
    }

    /** Reply 51: [command][frame rate u32 @4]. */
    public void handleStatusInfo(ByteBuffer reply) {
        MovieFile movie = findMovie(this.currentFile);
        if (movie != null) {
            movie.setFrameRate(CameraState.decodeInt(reply.array(), 4, 8));
        }
    }

    /** Forgets the listed files, so the next listing starts afresh. */
    public void refresh() {
        synchronized (this.movies) {
            this.movies.clear();
        }
        refreshRequested = false;
        // The per-type lists are emptied in place, so anyone holding one sees it become empty.
        reload();
    }

    public static final String MODE_THUMBNAIL = "thumbnail";
    public static final String MODE_PLAYBACK = "playback";
    public static final String MODE_LIST = "list";
    public static final String MODE_TRANSFER = "transfer";
    public static final String MODE_CLEAR = "clear";
    /** The gallery's list of every file; the other list types are one movie type each. */
    public static final int ALL_FILES = 100;
    public static String currentMode = MODE_PLAYBACK;
    private final SparseArray<List<MovieFile>> typeLists = new SparseArray<>();
    private VideoEncoder encoder;
    private String outputPath;
    private boolean encoderFailed;

    /**
     * List type 100 is every file in the camera's order, or null while there is none; types 0, 3
     * and 1 are the files of that type, kept as the same list objects between reloads.
     */
    public List<MovieFile> getMovies(int type) {
        if (type == ALL_FILES) {
            // This returns the live list, not a copy, and null rather than an empty list.
            return this.movies.isEmpty() ? null : this.movies;
        }
        List<MovieFile> list = this.typeLists.get(type);
        // A type's list is built on first request. After that only reload or removeFile changes
        // it.
        if (list == null) {
            list = new ArrayList<>();
            this.typeLists.put(type, list);
            fillTypeList(type, list);
        }
        return list;
    }

    public List getFiles(int type) {
        return getMovies(type);
    }

    public List getMovieFiles(int type) {
        return getMovies(type);
    }

    private void fillTypeList(int type, List<MovieFile> list) {
        // Clearing in place keeps the list object that callers already hold.
        list.clear();
        synchronized (this.movies) {
            for (MovieFile movie : this.movies) {
                if (movie.getType() == type) {
                    list.add(movie);
                }
            }
        }
    }

    /** Refills the per-type lists from the camera's list. */
    public void reload() {
        for (int i = 0; i < this.typeLists.size(); i++) {
            fillTypeList(this.typeLists.keyAt(i), this.typeLists.valueAt(i));
        }
    }

    public void refreshIndex() {
        reload();
    }

    public MovieFile getMovie(String name, int type) {
        List<MovieFile> list = getMovies(type);
        if (list != null && name != null) {
            for (MovieFile movie : list) {
                if (name.equals(movie.getName())) {
                    return movie;
                }
            }
        }
        return null;
    }

    public MovieFile getMovieFile(String name, int type) {
        return getMovie(name, type);
    }

    /** The file's place in its list; the camera hands it back with each thumbnail. */
    public int getHandle(String name, int type) {
        List<MovieFile> list = getMovies(type);
        // indexOf gives -1 when no file has the name. That -1 is ignored by saveThumbnail's range
        // check.
        return list == null ? -1 : list.indexOf(getMovie(name, type));
    }

    public int getFileId(String name, int type) {
        return getHandle(name, type);
    }

    public int getRotation(String name, int type) {
        MovieFile movie = getMovie(name, type);
        return movie == null ? 0 : movie.getRotation();
    }

    /** A deleted file leaves the camera's list and every list of one type. */
    public void removeFile(String name) {
        // The file is looked up by name in the camera's list, then removed from every list that
        // holds it.
        MovieFile movie = findMovie(name);
        if (movie != null) {
            synchronized (this.movies) {
                this.movies.remove(movie);
            }
            for (int i = 0; i < this.typeLists.size(); i++) {
                this.typeLists.valueAt(i).remove(movie);
            }
        }
    }

    public void deleteFile(String name) {
        removeFile(name);
    }

    /** Thumbnail JPEG for the file at index of list type listType, as the camera sends it. */
    public void saveThumbnail(int index, byte[] jpeg, int listType) {
        List<MovieFile> list = getMovies(listType);
        // An index that is out of range, or a type that has no files, drops the thumbnail.
        if (list != null && index >= 0 && index < list.size()) {
            list.get(index).decodeSampled(jpeg);
        }
    }

    public void writeFileData(int index, byte[] jpeg, int listType) {
        saveThumbnail(index, jpeg, listType);
    }

    /** Decodes a JPEG frame from the camera and queues the Bitmap for the screen that shows it. */
    public void decodeFrame(byte[] jpeg) {
        // Data that does not decode gives null, and that frame is skipped.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap != null) {
            CameraLink.getFrameQueue().add(bitmap);
        }
    }

    public void writeFrame(byte[] jpeg) {
        decodeFrame(jpeg);
    }

    /** Queues a chunk of the movie's 16-bit PCM sound. */
    public void writeAudio(byte[] pcm) {
        CameraLink.getEventQueue().add(pcm);
    }

    public void writeThumbnail(byte[] pcm) {
        writeAudio(pcm);
    }

    /**
     * Starts encoding the movie into the phone's movie folder and returns the file's path. Where
     * no encoder can be set up, nothing is written and the transfer ends in its failure message.
     */
    public String prepareFile(MovieFile movie, int rotation, boolean withAudio) {
        // Any earlier encoder is finished first. This also shows the failure message still pending
        // from a previous failed start.
        stopEncoder();
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        folder.mkdirs();
        String name = movie.getName();
        int dot = name.lastIndexOf('.');
        // The suffix is swapped for ".mp4", so "A001.TLV" becomes "A001.mp4". A name starting with
        // its only dot keeps it, so ".x" gives ".x.mp4".
        this.outputPath = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + ".mp4").getPath();
        this.encoder = new VideoEncoder(application.getContext(), true, withAudio);
        this.encoder.setOutputPath(this.outputPath);
        this.encoder.setSize(movie.getWidth(), movie.getHeight());
        this.encoder.setFrameRate(movie.getFrameRate());
        this.encoder.setOrientation(rotation);
        try {
            this.encoder.restart();
            this.encoder.setupRenderer();
            this.encoder.start();
        } catch (Exception e) {
            Log.e("CameraClient", "no encoder for " + this.outputPath, e);
            // With the encoder null, later frames and sound are dropped. The message waits until
            // stopEncoder, and the path is still returned.
            this.encoder = null;
            this.encoderFailed = true;
            new File(this.outputPath).delete();
        }
        return this.outputPath;
    }

    public String createOutputPath(MovieFile movie, int rotation, boolean withAudio) {
        return prepareFile(movie, rotation, withAudio);
    }

    public void writeVideoFrame(Bitmap bitmap) {
        if (this.encoder != null) {
            this.encoder.encodeFrame(bitmap, false, null, this.outputPath, null);
        }
    }

    public void writeBitmap(Bitmap bitmap) {
        writeVideoFrame(bitmap);
    }

    public void writeAudioFrame(ByteBuffer pcm, boolean last) {
        if (this.encoder != null) {
            // The whole capacity is passed as the length, whatever the buffer's position or limit.
            this.encoder.writeAudio(pcm, pcm.capacity(), last, null, this.outputPath, null);
        }
    }

    public void appendFrame(ByteBuffer pcm, boolean last) {
        writeAudioFrame(pcm, last);
    }

    /** Finishes the movie being encoded; a movie whose encoder failed ends in the failure message. */
    public void stopEncoder() {
        if (this.encoder != null) {
            this.encoder.stop();
            this.encoder = null;
        }
        // The failure message is shown once, when the failed transfer ends.
        if (this.encoderFailed) {
            this.encoderFailed = false;
            Toast.makeText(application.getContext(), R.string.hint_transfer_failed, Toast.LENGTH_LONG).show();
        }
    }

    public void stopWriting() {
        stopEncoder();
    }

    /** Writes a whole file from the camera into the phone's movie folder and lists it there. */
    public void saveFile(byte[] data, String name, ContentResolver resolver) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            // A file of the same name is overwritten.
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            // From Android 10 the media store takes no file paths and finds the file by itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, file.getPath());
                values.put(MediaStore.Video.Media.TITLE, name);
                // Every saved file is listed as MP4, whatever its name says.
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            Log.e("CameraClient", "cannot save " + file, e);
        }
    }

    public void saveVideoFile(byte[] data, String name, ContentResolver resolver) {
        saveFile(data, name, resolver);
    }

    /** Ends any encoding and forgets the camera's files. */
    public void release() {
        stopEncoder();
        refresh();
    }

    public void close() {
        release();
    }
}

