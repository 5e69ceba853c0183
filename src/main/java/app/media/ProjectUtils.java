/*
 * Static helpers over the folders that StorageManager creates, so they depend on
 * StorageManager.init having run first. The listing methods turn folder contents into MediaEntry
 * objects, newest first, each tagged with a type code: 0 for photos, 1 and 2 for the videos
 * folder, 1 also for the DCIM video folder, and 3 for saved project files. Other methods count
 * entries, format folder modification dates as month/day/year, delete selected entries, and start
 * the editor for a project. No state is kept between calls.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaldarix.bve.edit.EditActivity;

import util.ExtensionFileFilter;
import util.FileUtils;
import util.MediaUtils;

import model.MediaEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class ProjectUtils {

    /**
     * Picks the newest of the three media folders' modification times. Ties go to the DCIM video
     * folder, then the photos folder. For example, times 100, 200 and 150 for DCIM video, photos
     * and videos pick photos. A missing folder reports 0, which formats as the epoch.
     */
    public static String getLastModifiedDate() {

        File dirVideo = new File(StorageManager.getInstance().getDcimVideoPath());
        File dirPhoto = new File(StorageManager.getInstance().getPhotosPath());
        File dirFolder = new File(StorageManager.getInstance().getVideosPath());

        Date date;

        if (dirVideo.lastModified() >= dirPhoto.lastModified()) {

            if (dirVideo.lastModified() >= dirFolder.lastModified()) {
                date = new Date(dirVideo.lastModified());
            } else {
                date = new Date(dirFolder.lastModified());
            }

        } else if (dirPhoto.lastModified() >= dirFolder.lastModified()) {
            date = new Date(dirPhoto.lastModified());
        } else {
            date = new Date(dirFolder.lastModified());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        return sdf.format(date);
    }

    /**
     * A folder that is missing or unreadable makes listFiles return null, and then it counts as
     * zero.
     */
    public static int countFiles() {
        // Sums the direct entries of the DCIM video, photos and videos folders, files and
        // subfolders alike; nested contents are not counted.
        File dirVideo = new File(StorageManager.getInstance().getDcimVideoPath());
        File dirPhoto = new File(StorageManager.getInstance().getPhotosPath());
        File dirFolder = new File(StorageManager.getInstance().getVideosPath());

        int timelapseNum = 0;
        int videoNum = 0;
        int photoNum = 0;

        timelapseNum = countEntries(dirVideo.listFiles());
        photoNum = countEntries(dirPhoto.listFiles());
        videoNum = countEntries(dirFolder.listFiles());

        return timelapseNum + photoNum + videoNum;
    }

    private static int countEntries(File[] files) {
        return files == null ? 0 : files.length;
    }

    /**
     * Builds entries for one media kind. Type 0 reads the photos folder. Types 1 and 2 both read
     * the videos folder and differ only in the type code given to each entry. Any other type, or a
     * path that is not a directory, gives an empty list.
     */
    public static List listItems(int type, Context context) {
        List list = new ArrayList();

        if (type == 0) {
            String photosPath = StorageManager.getInstance().getPhotosPath();
            File directory = new File(photosPath);
            File[] files = null;

            if (directory.isDirectory()) {
                files = directory.listFiles();
            }

            if (files != null) {

                // Sorts by modification time, newest first. Arrays.sort on objects is stable, so
                // files with equal times keep their listing order.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {

                        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                            return -1;
                        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });

                for (File file : files) {
                    list.add(new MediaEntry(0, file.getAbsolutePath(), context));
                }
            }
        } else if (type == 2) {

            String videosPath = StorageManager.getInstance().getVideosPath();
            File directory = new File(videosPath);
            File[] files = null;

            if (directory.isDirectory()) {
                files = directory.listFiles();
            }

            if (files != null) {

                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {

                        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                            return -1;
                        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });

                for (File file : files) {
                    list.add(new MediaEntry(2, file.getAbsolutePath(), context));
                }
            }
        } else if (type == 1) {

            String videosPath = StorageManager.getInstance().getVideosPath();
            File directory = new File(videosPath);
            File[] files = null;

            if (directory.isDirectory()) {
                files = directory.listFiles();
            }

            if (files != null) {

                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {

                        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                            return -1;
                        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });

                for (File file : files) {
                    list.add(new MediaEntry(1, file.getAbsolutePath(), context));
                }
            }
        }

        return list;
    }


    /**
     * Lists the DCIM video folder in the same way, newest first, and tags each entry with type 1,
     * the same code as the videos-folder listing.
     */
    public static ArrayList listVideos(Context context) {

        String videoDir = StorageManager.getInstance().getDcimVideoPath();

        File directory = new File(videoDir);
        File[] files = null;

        if (directory.isDirectory()) {
            files = directory.listFiles();
        }

        ArrayList list = new ArrayList<MediaEntry>();
        if (files != null) {

            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {

                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            });

            for (File file : files) {
                list.add(new MediaEntry(1, file.getAbsolutePath(), context));
            }
        }

        return list;

    }

    /**
     * Formats the modification time of the projects folder itself, which changes when entries are
     * added or removed, not when a file inside is rewritten.
     */
    public static String getProjectDate() {
        File dir = new File(StorageManager.getInstance().getProjectsPath());

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        return sdf.format(new Date(dir.lastModified()));
    }

    /**
     * Counts zero if the projects path is not a readable directory.
     */
    public static int countProjects() {

        File dirProject = new File(StorageManager.getInstance().getProjectsPath());

        File[] listFile;
        int projectCount = 0;

        // Only entries that the filter accepts for the bp extension, the saved project files, are
        // counted.
        ExtensionFileFilter filter = new ExtensionFileFilter("Project Type", new String[]{"bp"}, false);

        listFile = dirProject.listFiles(filter);
        if (listFile != null) {
            for (File file : listFile) {
                projectCount++;
            }
        }

        return projectCount;
    }


    /**
     * Walks the whole list and, for each selected entry, removes its media store record and then
     * deletes its file or folder tree. The entries stay in the list, so the caller has to refresh
     * or drop them itself.
     */
    public static void deleteSelected(List entries, Context c) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            MediaEntry e = (MediaEntry) it.next();
            if (e.isSelected()) {

                MediaUtils.removeFromMediaStore(c.getContentResolver(), e.getFile());

                FileUtils.deleteRecursively(e.getFile());
            }
        }
    }

    /**
     * Only projectId 3 produces entries: the saved .bp files, newest first, each tagged 3. Any
     * other id returns an empty list.
     */
    public static List listProjects(int projectId, Context context) {
        List list = new ArrayList();
        if (projectId == 3) {
            String projectsPath = StorageManager.getInstance().getProjectsPath();
            File directory = new File(projectsPath);
            File[] files = null;

            if (directory.isDirectory()) {
                ExtensionFileFilter filter = new ExtensionFileFilter("Project Type", new String[]{"bp"}, false);

                files = directory.listFiles(filter);
            }

            if (files != null) {

                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {

                        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                            return -1;
                        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });

                for (File file : files) {
                    list.add(new MediaEntry(3, file.getAbsolutePath(), context));
                }
            }
        }

        return list;
    }

    /**
     * Starts EditActivity with the project path and the import kind in its extras. These key
     * strings must match, character for character, the keys read on the receiving side.
     */
    public static void openEditor(Activity activity, String key, String projectPath) {
        Intent i = new Intent();
        // Create intent
        i.setClass(activity, EditActivity.class);

        Bundle b = new Bundle();
        // Place path
        b.putString("com.zaldarix.bve.core.videoMaanager.FILEPATH_KEY", projectPath);
        b.putString("com.zaldarix.bve.core.videoMaanager.IMPORT_TYPE_KEY", key);

        // Add bundle to intent
        i.putExtras(b);
        // Start activity
        activity.startActivity(i);
    }


}
