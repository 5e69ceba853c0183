package app.video;

/** A caption shown from startUs to endUs of the output video, drawn at fontSize. */
public class AudioSegment {
    public String text;
    public long startUs;
    public long endUs;
    public float fontSize;

    public AudioSegment(String text, long startUs, long endUs) {
        this.text = text;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public void setVolume(float fontSize) {
        this.fontSize = fontSize;
    }
}
