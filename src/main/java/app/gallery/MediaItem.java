/*
 * Holds one scanned media file: its type code, a day-level date in seconds, its duration in
 * seconds, an optional thumbnail, the file path and the grid selection flag. The manager's scans
 * build these items, and the grid later changes them to add thumbnails and track selection.
 */
package app.gallery;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MediaItem implements Serializable {

    private long date;
    private String path;
    private long duration;
    /**
     * Null for videos and time-lapses until the grid's worker fills it in.
     */
    private Bitmap thumbnail;
    private int type;
    private boolean selected;

    // type 0 -> video
    // type 1 -> timeLapse
    // type 2 -> photo
    public MediaItem(int type, Bitmap thumbnail, long date, long duration){
        this.type = type;
        this.thumbnail = thumbnail;
        this.date = date;
        this.duration = duration;
    }

    public long getDate(){
        return date;
    }

    public String getPath(){
        return path;
    }

    public long getDuration(){
        return duration;
    }

    public Bitmap getThumbnail(){
        return thumbnail;
    }

    public int getType(){
        return type;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setPath(String path){
        this.path = path;
    }

    public void setThumbnail(Bitmap thumbnail){
        this.thumbnail = thumbnail;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

}
