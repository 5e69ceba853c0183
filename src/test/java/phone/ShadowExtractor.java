/*
 * Walks a file's cached Probe as MediaExtractor does: next holds each track's cursor, and selected
 * lists the tracks being read. Every sample query finds the current track anew by taking the
 * selected track whose next sample is earliest, so the samples of several tracks come out
 * interleaved by time. advance moves only that track's cursor, and seekTo moves each selected
 * cursor to a sync sample. setDataSource has to come first, because the other calls read probe.
 */
package phone;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the phone stand-in (see ShadowCodec): the phone's demuxer (MediaExtractor). It gives the real file's
 * tracks and samples (Probe): the selected track whose next sample comes first is the current one, as on a device.
 */
@Implements(MediaExtractor.class)
public class ShadowExtractor {
    private Probe probe;
    /**
     * This is a per-track index into Probe.Track.samples, laid out like probe.tracks and starting
     * at 0; setDataSource replaces it.
     */
    private int[] next;
    /**
     * Selected track indices, in selection order and without duplicates; the order decides ties in
     * getSampleTrackIndex.
     */
    private final List<Integer> selected = new ArrayList<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        probe = Probe.of(path);
        next = new int[probe.tracks.size()];
    }

    /** None while no file is set, as after a file that is not media. */
    @Implementation
    protected int getTrackCount() {
        return probe == null ? 0 : probe.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return probe.tracks.get(index).format(probe.seconds);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (!selected.contains(index)) {
            selected.add(index);
        }
    }

    @Implementation
    protected void unselectTrack(int index) {
        // Integer.valueOf makes this remove the value rather than the element at that position.
        selected.remove(Integer.valueOf(index));
    }

    private Probe.Sample sample(int track) {
        List<Probe.Sample> samples = probe.tracks.get(track).samples;
        // A cursor past the last sample means the track is used up, and it yields null.
        return next[track] < samples.size() ? samples.get(next[track]) : null;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        int current = -1;
        for (int track : selected) {
            Probe.Sample sample = sample(track);
            // The strict less-than keeps the earlier-selected track on equal times: with audio
            // selected before video and both next at 0 µs, audio is current.
            if (sample != null && (current < 0 || sample.timeUs < sample(current).timeUs)) {
                current = track;
            }
        }
        return current;
    }

    private Probe.Sample current() {
        int track = getSampleTrackIndex();
        return track < 0 ? null : sample(track);
    }

    /** Steps past the current sample; true also when that was the last one, as a device's extractor answers. */
    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return false;
        }
        // Only the current track moves, so the next query may switch to another track.
        next[track]++;
        return true;
    }

    @Implementation
    protected long getSampleTime() {
        Probe.Sample sample = current();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected long getSampleSize() {
        Probe.Sample sample = current();
        return sample == null ? -1 : sample.size;
    }

    @Implementation
    protected int getSampleFlags() {
        Probe.Sample sample = current();
        return sample == null ? -1 : sample.sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
        Probe.Sample sample = current();
        if (sample == null) {
            return -1;
        }
        // Copies the sample in at offset and leaves position at offset and limit at its end:
        // offset 4 and a 100-byte sample give position 4 and limit 104.
        buffer.clear();
        buffer.position(offset);
        buffer.put(probe.read(sample));
        buffer.flip().position(offset);
        return sample.size;
    }

    /** Each selected track goes to the sync sample before, after or nearest to the time. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int track : selected) {
            List<Probe.Sample> samples = probe.tracks.get(track).samples;
            int before = -1;
            // samples.size() stands for "no later sync"; the i < after test keeps the first sync
            // after the time.
            int after = samples.size();
            for (int i = 0; i < samples.size(); i++) {
                Probe.Sample sample = samples.get(i);
                if (sample.sync && sample.timeUs <= timeUs) {
                    before = i;
                } else if (sample.sync && sample.timeUs > timeUs && i < after) {
                    after = i;
                }
            }
            if (before < 0 || mode == MediaExtractor.SEEK_TO_NEXT_SYNC && samples.get(before).timeUs < timeUs) {
                // With no sync at or before the time, or with NEXT_SYNC and the earlier sync
                // strictly before it, this takes the later sync. With no sync at all, it goes to
                // 0. For syncs at 0 and 2 s, NEXT_SYNC to 1 s picks 2 s, while NEXT_SYNC to 3 s
                // gives samples.size() and ends the track.
                next[track] = before < 0 && after == samples.size() ? 0 : after;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after < samples.size()
                    && samples.get(after).timeUs - timeUs < timeUs - samples.get(before).timeUs) {
                // CLOSEST_SYNC takes the later sync only when it is strictly nearer. For syncs at
                // 0 and 2 s, 1.5 s gives 2 s, but 1 s is a tie and stays at 0.
                next[track] = after;
            } else {
                // Other modes, and NEXT_SYNC on an exact sync time, land on the last sync at or
                // before the time.
                next[track] = before;
            }
        }
    }

    @Implementation
    protected void release() {
        // Only the selection is dropped; the probe and the cursors stay until the next
        // setDataSource.
        selected.clear();
    }
}
