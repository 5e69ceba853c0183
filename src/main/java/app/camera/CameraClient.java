package app.camera;

import app.camera.protocol.CameraState;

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
        String name = new String(data, 8, 12, StandardCharsets.UTF_8).trim();
        if (CameraState.decodeInt(data, 4, 8) != 0) {
            refreshRequested = true;
        } else if (!name.isEmpty() && findMovie(name) == null) {
            int type = name.toLowerCase().endsWith(".jpg") ? 2 : 0;
            MovieFile movie = new MovieFile(name, type, null, 0, 0, 0, 0, 0, 0, 0);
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
        MovieFile movie = findMovie(this.currentFile);
        if (movie == null) {
            return;
        }
        byte[] data = reply.array();
        movie.setDateTaken(CameraState.decodeInt(data, 4, 8));
        movie.setFileSize(CameraState.decodeInt(data, 8, 12));
        movie.setWidth(CameraState.decodeInt(data, 12, 14));
        movie.setHeight(CameraState.decodeInt(data, 14, 16));
        movie.setFrameRate(CameraState.decodeInt(data, 16, 18));
        movie.setFrameCount(CameraState.decodeInt(data, 18, 19));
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
    }
}
