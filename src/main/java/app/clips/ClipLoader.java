/*
 * Reads every project file with the bp extension from the projects folder, turns each into a
 * ClipInfo and keeps them newest first. The constructor does all loading, so the list is ready
 * once it returns; deleteClip and clear then change that same list, and getClips hands it out
 * directly. Files that fail to read or parse are logged and left out.
 */
package app.clips;

import android.content.Context;
import android.graphics.Bitmap;

import app.media.StorageManager;

import app.project.AudioSource;
import app.project.MediaFileUtils;

import util.ExtensionFileFilter;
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

public class ClipLoader
{
    private Context context;
    private List clips;

    public ClipLoader(Context context)
    {
        this.context = context;
        clips = new ArrayList<>();
        loadClips();
    }

    private void loadClips()
    {
        String projectPath = StorageManager.getInstance().getProjectsPath();
        File f = new File(projectPath);
        String projectName;
        Bitmap bmp;
        long date_sec;
        long durationSec;
        long modifiedTime;
        // Stays null when the projects path is not a directory, which leaves the list empty.
        File[] files = null;

        if (f.isDirectory())
        {
            String fileExt[] = {"bp"};
            files = f.listFiles(new ExtensionFileFilter("Project Type", fileExt, false));
        }

        if (files != null)
        {
            for (File file : files)
            {
                try
                {
                    AudioSource audioSource = MediaFileUtils.readProject(file.getAbsolutePath());
                    projectName = audioSource.getName();
                    // projectPath is reused here for each project's own path, replacing the
                    // projects folder path read above.
                    projectPath = StorageManager.getInstance().getProjectPath(audioSource.getProjectId());

                    bmp = audioSource.getThumbnail(0);

                    modifiedTime = file.lastModified();

                    // Strip the time of day by formatting and reparsing the date
                    Date d = new Date(modifiedTime);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    Date d2 = dateFormat.parse( dateFormat.format(d) );
                    // Formatting to yyyy/MM/dd and parsing back in the default time zone gives
                    // local midnight of that day; dividing by 1000 turns milliseconds into
                    // seconds, so a file changed at 15:30 records 00:00 of that day.
                    date_sec = (d2.getTime() / 1000L);

                    durationSec = (long) audioSource.getDuration(0);

                    // Overwrites the millisecond value with whole seconds, the unit the comparator
                    // sorts on.
                    modifiedTime = d.getTime() / 1000L;

                    ClipInfo clipInfo = new ClipInfo(bmp, date_sec, durationSec, modifiedTime);
                    clipInfo.setFilePath(file.getAbsolutePath());
                    clipInfo.setProjectInfo(projectName, projectPath);
                    clips.add(clipInfo);
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (clips != null && clips.size() != 0)
        {
            // Sorting descending puts a clip with modifiedTime 1500 before one with 1400; equal
            // times keep their list order because Collections.sort is stable.
            Collections.sort(clips, new ModifiedTimeComparator());
        }
    }

    public void deleteClip(ClipInfo clipInfo)
    {
        // Removes the clip from the list, then removes both its project file and its project path
        // from the media store and deletes each recursively.
        File projectFile = new File(clipInfo.getFilePath());
        clips.remove(clipInfo);
        MediaUtils.removeFromMediaStore(context.getContentResolver(), projectFile);
        FileUtils.deleteRecursively(projectFile);

        projectFile = new File(clipInfo.getProjectPath());
        MediaUtils.removeFromMediaStore(context.getContentResolver(), projectFile);
        FileUtils.deleteRecursively(projectFile);
    }

    public void clear()
    {
        if (clips != null)
        {
            clips.clear();
            // After clear, getClips returns null.
            clips = null;
        }
    }

    public List getClips()
    {
        return clips;
    }

    class ModifiedTimeComparator
            implements Comparator
    {
        public int compareByModifiedTime(ClipInfo a, ClipInfo b)
        {
            //descending order
            if (a.getModifiedTime() < b.getModifiedTime())
                return 1;
            else if (a.getModifiedTime() > b.getModifiedTime())
                return -1;
            else
                return 0;
        }

        @Override
        public int compare(Object a, Object b)
        {
            return compareByModifiedTime((ClipInfo) a, (ClipInfo) b);
        }
    }
}
