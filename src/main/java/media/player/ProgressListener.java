/*
 * Receives playback progress as current and total microseconds, plus start and completion events.
 */
package media.player;

public interface ProgressListener {

    void onProgress(long us, long total);

    void onStarted();

    void onCompleted();
}
