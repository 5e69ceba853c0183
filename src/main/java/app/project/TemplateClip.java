package app.project;

import java.io.Serializable;

/**
 * One clip of a frame template, with its sheet count and its time span in microseconds.
 */
public class TemplateClip implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mode;
    public String clipName;
    public String loopType;
    public int sheetCount;
    public long startTime;
    public long endTime;
}
