/*
 * Holds one clip's thumbnail, timestamps, duration, file and project paths, plus a mutable
 * selected flag used by the list UI. The four constructor values are fixed; filePath and the
 * project name and path stay null until their setters run, as ClipLoader does right after
 * construction.
 */
package app.clips;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ClipInfo
    implements Serializable
{
    private Bitmap thumbnail;
    /**
     * ClipLoader stores here the local midnight of the modification day in seconds; modifiedTime
     * gets the exact modification time in seconds.
     */
    private long date;
    private long duration;
    private long modifiedTime;
    private String filePath;
    private String projectPath;
    private String projectName;
    private boolean selected;

    public ClipInfo(Bitmap thumbnail, long date, long duration, long modifiedTime)
    {
        this.thumbnail = thumbnail;
        this.date = date;
        this.duration = duration;
        this.modifiedTime = modifiedTime;
    }

    public long getDate()
    {
        return date;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public long getModifiedTime()
    {
        return modifiedTime;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getProjectPath()
    {
        return projectPath;
    }

    public Bitmap getThumbnail()
    {
        return thumbnail;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setProjectInfo(String projectName, String projectPath)
    {
        this.projectName = projectName;
        this.projectPath = projectPath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
