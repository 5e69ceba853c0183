/*
 * Scans three storage folders for time-lapses, photos and videos and turns each readable file into
 * a MediaItem. The items are kept in one date-sorted list plus three per-type lists. One shared
 * instance is reached through getInstance. init must run first, since it creates the lists and
 * performs the scans, and categorize must run after it to fill the per-type lists from the
 * combined one. openPlayback reads those lists through the shared instance, deleteItem removes a
 * file from disk and from the combined list, and release clears everything and drops the instance
 * so the next getInstance starts empty.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import app.media.StorageManager;

import com.zaldarix.bve.edit.EditActivity;
import com.zaldarix.bve.mymedia.MyMediaPlaybackActivity;

import util.FileUtils;
import util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MediaManager
{
    /**
     * allItems is the source list; categorize rebuilds the other three from it, and they hold the
     * same item objects.
     */
    private List videos, timelapses, photos, allItems;
    private Context context;
    private static MediaManager instance;

    /**
     * Creates the instance lazily; a new instance has null lists until init is called.
     */
    public static MediaManager getInstance(){
        if(instance == null)
            instance = new MediaManager();
        return instance;
    }

    /**
     * Puts the file path and import type into a bundle and starts the editor for a result with the
     * caller's request code.
     */
    public static void openEditor(Activity activity, String importType, String filePath, int requestCode) {
        // Start editing
        Intent editorIntent = new Intent();
        editorIntent.setClass(activity, EditActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", filePath);
        bundle.putString("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY", importType);
        editorIntent.putExtras(bundle);
        activity.startActivityForResult(editorIntent, requestCode);
    }

    @SuppressWarnings("ConstantConditions")
    public static void openPlayback(Activity activity, int type, int index, int position,
                                    int requestCode) {
        MediaItem item = null;
        String path;
        int path_type;

        // Reads the static instance directly, so getInstance and init must have run first. Type 11
        // indexes the combined list, and 0 to 2 index the matching per-type list, which categorize
        // must have filled.
        if (type == 11)
            item = (MediaItem)instance.getAllItems().get(position);
        else if (type == 0)
            item = (MediaItem)instance.getVideos().get(position);
        else if (type == 1)
            item = (MediaItem)instance.getTimelapses().get(position);
        else if (type == 2)
            item = (MediaItem)instance.getPhotos().get(position);

        path_type = item.getType();
        path = item.getPath();

        Intent mediaPlaybackActivity = new Intent();
        // The player gets the item's own type code, not the list type passed in, so type 11 still
        // sends 0, 1 or 2.
        mediaPlaybackActivity.putExtra("TYPE_KEY", path_type);
        mediaPlaybackActivity.putExtra("FILE_PATH_KEY", path);
        mediaPlaybackActivity.setClass(activity, MyMediaPlaybackActivity.class);
        activity.startActivityForResult(mediaPlaybackActivity, requestCode);
    }

    /**
     * The item leaves only the combined list; the per-type lists keep it until categorize runs
     * again. It is removed from the media store before the file itself is deleted.
     */
    public void deleteItem(MediaItem item) {
        File file = new File(item.getPath());
        allItems.remove(item);
        MediaUtils.removeFromMediaStore(context.getContentResolver(), file);
        FileUtils.deleteRecursively(file);
    }

    /**
     * Each list is cleared as well as dropped, so any other holder of one of these lists, such as
     * the fragment's fields, sees it empty.
     */
    synchronized public void release(){
        if(allItems != null){
            allItems.clear();
            allItems = null;
        }
        if(videos != null){
            videos.clear();
            videos = null;
        }
        if(timelapses != null){
            timelapses.clear();
            timelapses = null;
        }
        if(photos != null){
            photos.clear();
            photos = null;
        }

        // With the instance gone, the next getInstance builds a fresh manager that needs init
        // again before use.
        instance = null;
    }

    public List getAllItems(){
        return allItems;
    }

    public List getPhotos(){
        return photos;
    }

    public List getVideos(){
        return videos;
    }

    public List getTimelapses(){
        return timelapses;
    }

    // ================
    // Main Init
    // ================
    public void init(Context context) throws IOException{

        // The context is kept for deleteItem's content resolver.
        this.context = context;
        // Fresh lists replace any earlier ones, so calling init again rescans from scratch; the
        // per-type lists stay empty until categorize runs.
        allItems = new ArrayList();
        videos = new ArrayList();
        timelapses = new ArrayList();
        photos = new ArrayList();

        // Scans run in the order time-lapses, photos, videos. Collections.sort is stable, so items
        // from the same day keep this order among themselves.
        loadTimelapses();
        loadPhotos();
        loadVideos();
        
        // Dates are rounded down to the day, so all items from one day compare as equal here.
        if(allItems != null && allItems.size() != 0){
            Collections.sort(allItems, new DateComparator());
        }

    }

    /**
     * Orders items by date, newest first. Example: dates 200 and 100 compare as -1, so the item
     * dated 200 comes first.
     */
    class DateComparator implements Comparator {

        public int compareByDate (MediaItem o1, MediaItem o2) {

            if (o1.getDate() < o2.getDate()) {
                return 1;
            } else if (o1.getDate() > o2.getDate()) {
                return -1;
            } else { return 0;}

        }

        public int compare (Object o1, Object o2) {

            MediaItem x1 = (MediaItem) o1;
            MediaItem x2 = (MediaItem) o2;
            int sComp = compareByDate(x1, x2);

            return sComp;
        }
    }

// ================
// Category Helper
// ================
    public void categorize(){
        // With an empty allItems the type lists are cleared and stay empty.
        if(allItems == null){
            // Before init or after release, allItems is null and the per-type lists are left
            // untouched.
            return;
        }

        // The lists are cleared and refilled from allItems, so repeated calls never duplicate
        // items; type codes other than 0, 1 and 2 go into no list.
        int cnt = allItems.size();

        videos.clear();
        timelapses.clear();
        photos.clear();

        for(int i = 0; i < cnt; i++){
            MediaItem item = (MediaItem) allItems.get(i);
            switch (item.getType()){
                case 0:
                    videos.add(item);
                    break;
                case 1:
                    timelapses.add(item);
                    break;
                case 2:
                    photos.add(item);
                    break;
            }
        }
    }


// ================
// Scanners
// ================

    synchronized private void loadTimelapses() {

        // Each file must open in MediaMetadataRetriever, and files that fail are skipped. Items
        // get type 1, no thumbnail, the file's day in seconds and its duration in seconds.
        String timelapsePath = StorageManager.getInstance().
                getTimeLapsesPath();
        File imgDir = new File(timelapsePath);

        File[] files = null;

        if(imgDir.isDirectory()){
            files = imgDir.listFiles();
        }

        if(files != null){

            for(File file: files){
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                String time = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);

                try{
                    // release declares IOException. Here that exception and any runtime failure
                    // are ignored, while loadVideos lets the IOException propagate out of init.
                    retriever.release();
                } catch (RuntimeException | IOException e){

                }

                long timeInMillisec = 0;
                // The duration metadata is in milliseconds, and a missing value leaves 0. Example:
                // "125400" becomes 125 seconds once divided below.
                if(time != null) timeInMillisec = Long.valueOf( time );

                long date = file.lastModified();

                // Formatting to year/month/day and parsing back drops the time of day, so a file
                // changed at any hour of a day gets that day's local midnight.
                Date timeDate = new Date(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                String datetime = format.format(timeDate);
                Date date2 = null;
                try {
                    date2 = format.parse(datetime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // type 0 -> video
                // type 1 -> timeLapse
                // type 2 -> photo
                MediaItem item = new MediaItem(1, null,
                        date2.getTime() / 1000, timeInMillisec / 1000);

                // The path is set after construction because the constructor takes no path.
                item.setPath(file.getAbsolutePath());

                // init holds no lock between scans, so release may run between them; once the list
                // is gone, the scan stops adding.
                if (allItems == null)
                    break;
                allItems.add(item);
            }
        }

    }

    /**
     * Works like the time-lapse scan but uses type 0, and an IOException from release here
     * propagates out of init.
     */
    synchronized private void loadVideos() throws IOException {

        String videoPath = StorageManager.
                getInstance().getVideosPath();
        File imgDir = new File(videoPath);

        File[] files = null;

        if(imgDir.isDirectory()){
            files = imgDir.listFiles();
        }

        if(files != null){

            for(File file: files){
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                String time = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);

                retriever.release();

                long timeInMillisec = 0;
                if(time != null) timeInMillisec = Long.valueOf( time );

                long date = file.lastModified();

                Date timeDate = new Date(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                String datetime = format.format(timeDate);
                Date date2 = null;
                try {
                    date2 = format.parse(datetime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // type 0 -> video
                // type 1 -> timeLapse
                // type 2 -> photo
                MediaItem item = new MediaItem(0, null,
                        date2.getTime() / 1000, timeInMillisec / 1000);

                item.setPath(file.getAbsolutePath());

                if (allItems == null)
                    break;
                allItems.add(item);
            }
        }

    }

    /**
     * Photos are decoded in full, then scaled to 192 by 108 pixels for the item's thumbnail, and
     * the full bitmap is recycled right away to free its memory. Files that fail to decode are
     * skipped, and the duration is 0.
     */
    synchronized private void loadPhotos() {

        String photoPath = StorageManager.getInstance().
                getPhotosPath();
        File imgDir = new File(photoPath);

        File[] files = null;

        if(imgDir.isDirectory()){
            files = imgDir.listFiles();
        }

        if(files != null){

            for(File file: files){
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                //some pictures can't be decoded
                if(bitmap == null){
                    continue;
                }

                Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap, 192, 108, true);
                bitmap.recycle();

                long date = file.lastModified();

                Date timeDate = new Date(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                String datetime = format.format(timeDate);
                Date date2 = null;
                try {
                    date2 = format.parse(datetime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // type 0 -> video
                // type 1 -> timeLapse
                // type 2 -> photo
                MediaItem item = new MediaItem(2, scaled,
                        date2.getTime() / 1000, 0);

                item.setPath(file.getAbsolutePath());

                if(allItems == null){
                    break;
                }

                allItems.add(item);
            }
        }

    }
}
