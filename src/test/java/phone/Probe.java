/*
 * Runs the host's ffprobe on a media file and turns its JSON into tracks with their samples, for
 * the other phone classes to read. The of method builds a Probe and caches it under a key made of
 * the path, length and modification time. The constructor keeps only streams whose codec has a
 * MIME in MIMES, and files each packet under its stream's track in ffprobe's order. Track.format
 * and metadata derive Android formats and retriever metadata from the stream JSON. read fetches a
 * sample's bytes by offset and size.
 */
package phone;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import testing.Ffmpeg;

/**
 * Part of the phone stand-in (see ShadowCodec): a media file's tracks and samples as the phone's media framework
 * parses them, read from the real file by the host's ffprobe.
 */
final class Probe {
    /** The MIME types the phone names ffprobe's codecs by. */
    static final Map<String, String> MIMES = Map.of("h264", "video/avc", "hevc", "video/hevc", "mpeg4", "video/mp4v-es",
            "h263", "video/3gpp", "vp8", "video/x-vnd.on2.vp8", "vp9", "video/x-vnd.on2.vp9", "aac", "audio/mp4a-latm",
            "mp3", "audio/mpeg", "opus", "audio/opus", "vorbis", "audio/vorbis");
    private static final Map<String, Probe> probes = new ConcurrentHashMap<>();

    /** One sample: its time, where its bytes lie in the file, and whether it is a sync sample. */
    static final class Sample {
        final long timeUs;
        final long pos;
        final int size;
        final boolean sync;

        Sample(JSONObject packet) throws JSONException {
            String time = packet.optString("pts_time", "N/A");
            // The time is pts_time, or dts_time when ffprobe writes N/A, turned from seconds into
            // rounded microseconds: 0.0333667 s becomes 33367. Flags starting with K mark a key
            // packet, which counts as sync.
            timeUs = Math.round(Double.parseDouble(time.equals("N/A") ? packet.getString("dts_time") : time) * 1e6);
            // pos is the byte offset of the packet in the file, which read seeks to.
            pos = packet.getLong("pos");
            size = packet.getInt("size");
            sync = packet.getString("flags").startsWith("K");
        }
    }

    /**
     * One kept stream: its ffprobe JSON, its Android MIME, and its samples, which the Probe
     * constructor appends after the Track is made.
     */
    static final class Track {
        final JSONObject stream;
        final String mime;
        final List<Sample> samples = new ArrayList<>();

        Track(JSONObject stream, String mime) {
            this.stream = stream;
            this.mime = mime;
        }

        boolean isVideo() {
            return mime.startsWith("video/");
        }

        int rotation() {
            JSONArray side = stream.optJSONArray("side_data_list");
            // Uses the rotation of the first side-data entry, negated, or 0 when it has none, and
            // then folds it into 0..359. For example, ffprobe's -90 gives 90, and 90 gives -90,
            // then (-90 % 360 + 360) % 360 = 270.
            int degrees = side == null ? 0 : -side.optJSONObject(0).optInt("rotation");
            return (degrees % 360 + 360) % 360;
        }

        MediaFormat format(double seconds) {
            MediaFormat format;
            if (isVideo()) {
                format = MediaFormat.createVideoFormat(mime, stream.optInt("width"), stream.optInt("height"));
                String[] rate = stream.optString("avg_frame_rate", "30/1").split("/");
                // avg_frame_rate is a fraction: 30000/1001 gives 29.97 and a KEY_FRAME_RATE of 30.
                // A zero denominator is lifted to 1, so 0/0 gives 0 rather than NaN.
                double fps = Double.parseDouble(rate[0]) / Math.max(1, Double.parseDouble(rate[1]));
                format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(fps));
                format.setInteger(MediaFormat.KEY_ROTATION, rotation());
            } else {
                format = MediaFormat.createAudioFormat(mime, stream.optInt("sample_rate"), stream.optInt("channels"));
            }
            if (stream.has("bit_rate")) {
                format.setInteger(MediaFormat.KEY_BIT_RATE, stream.optInt("bit_rate"));
            }
            // The stream's own duration wins, and the container's seconds passed in are the
            // fallback. Both are in seconds and stored in microseconds.
            format.setLong(MediaFormat.KEY_DURATION, Math.round(stream.optDouble("duration", seconds) * 1e6));
            // Max input size is the largest sample, so a buffer of that size holds any sample of
            // the track; a track with no packets gets 0.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, samples.stream().mapToInt(s -> s.size).max().orElse(0));
            return format;
        }
    }

    final File file;
    final double seconds;
    final List<Track> tracks = new ArrayList<>();

    private Probe(File file) throws IOException, InterruptedException, JSONException {
        this.file = file;
        // One ffprobe call lists the format, the streams and every packet as JSON.
        JSONObject json = new JSONObject(new String(Ffmpeg.run("ffprobe", "-v", "error", "-show_format", "-show_streams",
                "-show_packets", "-of", "json", file.getAbsolutePath())));
        // Container duration in seconds, 0 when absent; it backs Track.format and the retriever's
        // duration.
        seconds = json.getJSONObject("format").optDouble("duration", 0);
        Map<Integer, Track> byStream = new HashMap<>();
        JSONArray streams = json.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            // Streams whose codec is not in MIMES get no Track, and their packets are dropped
            // below.
            String mime = MIMES.get(stream.optString("codec_name"));
            if (mime != null) {
                Track track = new Track(stream, mime);
                tracks.add(track);
                // Maps ffprobe's stream index to its Track, because positions in tracks shift once
                // a stream is skipped: with stream 0 as data and stream 1 as h264, the video is
                // tracks[0] but stream 1.
                byStream.put(stream.getInt("index"), track);
            }
        }
        JSONArray packets = json.getJSONArray("packets");
        for (int i = 0; i < packets.length(); i++) {
            Track track = byStream.get(packets.getJSONObject(i).getInt("stream_index"));
            if (track != null) {
                track.samples.add(new Sample(packets.getJSONObject(i)));
            }
        }
    }

    /** The file's probe; a path that is not a media file fails as a device's extractor does. */
    static Probe of(String path) throws IOException {
        File file = new File(path);
        // Length and last-modified time are part of the key, so a file rewritten in place is
        // probed again.
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        Probe probe = probes.get(key);
        if (probe == null) {
            try {
                probe = new Probe(file);
            } catch (IOException | InterruptedException | JSONException e) {
                // Any failure of ffprobe or of its JSON is reported with the message a device's
                // extractor gives.
                throw new IOException("Failed to instantiate extractor.", e);
            }
            // A file ffprobe reads but with no known codec also fails, and it is not cached, so
            // each call probes it again.
            if (probe.tracks.isEmpty()) {
                throw new IOException("Failed to instantiate extractor.");
            }
            probes.put(key, probe);
        }
        return probe;
    }

    byte[] read(Sample sample) throws IOException {
        byte[] data = new byte[sample.size];
        // Opens the file anew for each read, so a Probe keeps no open handle; readFully throws
        // EOFException if the file ends before pos plus size.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(sample.pos);
            in.readFully(data);
        }
        return data;
    }

    /** What MediaMetadataRetriever reports of the file. */
    Map<Integer, String> metadata() {
        Map<Integer, String> data = new HashMap<>();
        // Duration is given in whole milliseconds: 12.3456 s gives 12346.
        data.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(seconds * 1000)));
        data.put(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, String.valueOf(tracks.size()));
        for (Track track : tracks) {
            // With several video tracks, each one overwrites the size, rotation and frame count
            // keys, so the last track's values remain.
            if (track.isVideo()) {
                data.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                data.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, track.stream.optString("width"));
                data.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, track.stream.optString("height"));
                data.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(track.rotation()));
                // The frame count is the number of packets in the track.
                data.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(track.samples.size()));
            } else {
                data.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
        }
        return data;
    }
}
