package exceptions;

/** Stand-in for the libffmpeg wrapper's "not supported" exception: ffmpeg cannot be run here. */
public class AudioInitException extends Exception {
    public AudioInitException(String message) {
        super(message);
    }
}
