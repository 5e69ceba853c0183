package exceptions;

/** Stand-in for the libffmpeg wrapper's "command already running" exception. */
public class AudioProcessException extends Exception {
    public AudioProcessException(String message) {
        super(message);
    }
}
