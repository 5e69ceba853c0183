package report;

/**
 * One exported scene: the fields of the scene file that ImportSceneActivity reads back.
 */
public class ExportReport {
    String sceneName;
    String captureInterval;
    int playbackRate;
    String wb;
    int exposureMode;
    String exposureValue;

    /**
     * Values are stored by position, not by parameter name: frame goes to captureInterval,
     * duration to playbackRate, mode to wb, interval to exposureMode.
     */
    public void setValues(String frame, int duration, String mode, String name, int interval, String endTime) {
        captureInterval = frame;
        playbackRate = duration;
        wb = mode;
        sceneName = name;
        exposureMode = interval;
        exposureValue = endTime;
    }
}
