/*
 * Keeps the app's on-device folder layout in one eagerly created singleton. init must run first:
 * it stores the Context and then builds the app root under public DCIM along with its subfolders,
 * recording each absolute path in a field that the getters return. Until then those fields are
 * null. The music folder is set separately by copyMusic. Other members copy bundled assets to
 * disk, read JSON template descriptors and write scaled thumbnails, name project and video files,
 * and estimate whether a video fits in free space. Folder creation failures surface as
 * RuntimeException; asset and JSON errors are printed and swallowed.
 */
package app.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zaldarix.application;

import util.BitmapUtils;
import util.ExtensionFileFilter;
import util.FileUtils;
import util.MediaUtils;
import util.PrefsStore;

import app.util.FileNameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {

    /**
     * Set by init; asset access and the cache and private directories all go through it.
     */
    private Context context;
    private String appRoot;

    /**
     * Set only by copyMusic; findJpegFor and listAudioFiles read it.
     */
    private String musicPath;
    private String projectsPath;
    private String videosPath;
    private String photosPath;
    private String timeLapsesPath;

    private String dcimVideoPath;

    private String tempPath;
    private String crashLogsPath;
    private String templatesPath;
    private String scenePath;

    /**
     * Used both as the log tag and as the PrefsStore name.
     */
    private final static String TAG = "b";

    private PrefsStore settings;
    /**
     * Created when the class loads, but holds no paths until init runs.
     */
    private static StorageManager instance = new StorageManager();

    // Prevent to instantiate by default constructor
    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * Makes a public DCIM subfolder, separate from the app root, for finished videos. An existing
     * folder counts as success, and a failed mkdirs throws before dcimVideoPath is set.
     */
    private void createVideoFolder() {
        File dirVideo;
        boolean bSuccess = false;

        dirVideo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZaldarixVideo");

        if (!dirVideo.exists()) {
            bSuccess = dirVideo.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " DCIMAppFolder fail");
        dcimVideoPath = dirVideo.getAbsolutePath();
    }

    public String getVideosPath() {
        return videosPath;
    }

    public String getCrashLogsPath() {
        return crashLogsPath;
    }

    /**
     * Returns the lowest ZaldarixProject name that no saved project (.bp) holds, so a saved
     * project's id is never handed out again. Any existing directory with the chosen name is a
     * leftover of an unsaved project and is deleted before the name is returned.
     */
    public String nextProjectName() {
        int i = 0;

        // Example: with files for 0 and 1 present, the loop stops at i = 2. Gaps are reused, so if
        // only file 1 exists, 0 is returned.
        while (new File(projectsPath, "ZaldarixProject" + i + ".bp").exists()) {
            i++;
        }

        String projectPath = projectsPath + File.separator + "ZaldarixProject" + i;
        File delFile = new File(projectPath);
        if (delFile.exists()) {
            try {
                // A deletion failure is only logged, and the name is still returned.
                FileUtils.deleteRecursively(delFile);
            } catch (Exception e) {
                Log.e(TAG, "getNewProjectKey" + e.getMessage());
            }
        }

        return "ZaldarixProject" + i;
    }

    /** Drops the temporary files of the last editing session. */
    public void reset() {
        // tempPath is null until createTempFolder has run, and then nothing is cleared.
        if (getTempPath() != null && new File(getTempPath()).isDirectory()) {
            clearTempFiles();
        }
    }

    /**
     * Names the file after the local time to the second, so two calls within the same second
     * return the same path. The file itself is not created here.
     */
    public String createVideoFileName() {
        Date date = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

        String filepath = dcimVideoPath + File.separator + "ZaldarixVideo-" + df.format(date) + ".mp4";
        return filepath;
    }

    /**
     * For project P the result is <projects>/P/audio/P.mp3, inside the audio folder that
     * createProjectFolder makes.
     */
    public String getAudioPath(String project) {
        return getProjectPath(project) + File.separator + "audio" + File.separator + project + ".mp3";
    }


    /**
     * Returns null rather than a path while the project folder does not exist.
     */
    public String getProjectPath(String project) {
        File projectKeyDir = new File(projectsPath + File.separator + project);
        if (!projectKeyDir.exists())
            return null;
        return projectKeyDir.getAbsolutePath();
    }

    public String getImagesPath(String project) {
        return getProjectPath(project) + File.separator + "images";
    }

    public String getTemplatesPath() {
        return templatesPath;
    }

    // SHOULD BE CALLED BEFORE ALL OTHERS!!!
    public void init(Context ctx) {
        context = ctx;
        settings = new PrefsStore(context, TAG);

        // External memory
        File dir;
        // The whole layout is rooted in the public DCIM directory on shared storage.
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        initFolders(dir);
    }

    /**
     * Reads the asset template/<fn> into a single buffer, decodes it as UTF-8 and parses it. Any
     * IO or JSON error is printed and null is returned, so callers must handle null.
     */
    public JSONObject loadTemplate(String fn) {
        JSONObject obj = null;
        AssetManager mgr = context.getAssets();

        try {
            InputStream is = mgr.open("template/" + fn);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            obj = new JSONObject(json);
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    /**
     * Writes a template's thumbnails under the templates folder, and does nothing for a null
     * object. An existing template folder means it was already written, so nothing happens; inside
     * a new folder, a clip whose folder already exists is skipped. A missing JSON key throws
     * JSONException before anything is written.
     */
    public void extractTemplate(JSONObject obj) throws JSONException{
        Integer integer;
        if (null != obj) {
            String name = obj.getString("name");
            String folder = obj.getString("folder");
            String orientation = obj.getString("orientation");
            String thumbnails = obj.getString("thumbnail");
            integer = Integer.valueOf(obj.getString("totalClips"));
            String clipFormat = obj.getString("fileFormat");
            String imageNo = obj.getString("imageNo");
            integer = Integer.valueOf(obj.getString("totalSheets"));
            JSONArray clips = obj.getJSONArray("clips");
            String clipName;
            String clipMode;
            String loopType;
            String sheetNo;

            File  folderFile =  new File(getTemplatesPath() + File.separator + folder);
            if (!folderFile.exists()) {
                folderFile.mkdirs();

                //[s] Loop clip array -----------
                int si;
                int sl = clips.length();
                for(si = 0; si < sl; si++) {
                    JSONObject clip = clips.getJSONObject(si);

                    clipName = clip.getString("clipName");
                    clipMode = clip.getString("clipMode");
                    loopType = clip.getString("loopType");
                    sheetNo = clip.getString("sheet");

                    File clipNameFile =  new File(getTemplatesPath() + File.separator + folder + File.separator + clipName);
                    if (!clipNameFile.exists()) {
                        clipNameFile.mkdirs();

                        AssetManager mgr = context.getAssets();

                        String[] thumnailAssets;
                        try {
                            thumnailAssets = mgr.list("template/" + folder + "/" + clipName);
                            // Each asset in the clip's asset folder is saved as a PNG under its
                            // own file name. An IOException ends the rest of that clip's assets,
                            // and the loop goes on with the next clip.
                            for(String thumnailAsset : thumnailAssets) {
                                InputStream is = mgr.open("template/" + folder + "/" + clipName + "/" + thumnailAsset);
                                Bitmap bitmap = BitmapFactory.decodeStream(is);

                                is.close();

                                Bitmap resizebitmap;
                                // Both sides are scaled by 360 / height, so the height becomes
                                // 360. A 1280-wide, 720-high image gives ratio 0.5 and passes 360,
                                // then 640, to scaleBitmap.
                                float retio = 360.0f / (float)bitmap.getHeight();
                                resizebitmap = BitmapUtils.scaleBitmap(bitmap,(int) ((float)bitmap.getHeight() * retio),(int) ((float)bitmap.getWidth() * retio));

                                String path = clipNameFile.getAbsolutePath();

                                path += File.separator + thumnailAsset;

                                File outFile = new File(path);

                                outFile.createNewFile();

                                // false opens the file for overwriting rather than appending.
                                FileOutputStream out = new FileOutputStream(outFile,false);
                                resizebitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                                out.close();
                            }
                        }
                        catch(IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                //[e] Loop clip array -----------


            }
        }
    }

    /**
     * Loads every file ending in .json, in any letter case, directly under the template asset
     * folder. A template whose load failed is added as null.
     */
    public List listTemplates() {
        String[] fn = null;
        List list = new ArrayList();
        JSONObject json = null;

        AssetManager mgr = context.getAssets();

        try {
            fn = mgr.list("template");
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        for(String s : fn) {
            if( s.toLowerCase().endsWith(".json") ) {
                json = loadTemplate(s);
                list.add(json);
            }
        }

        return list;
    }

    /**
     * Copies each file directly under an asset folder into localDir and overwrites existing files.
     * An empty assetPath lists the asset root and adds no slash. The single catch sits outside the
     * loop, so the first IOException stops the copy of all remaining files.
     */
    public void copyAssetDir(String assetPath, String localDir) {
        AssetManager mgr = context.getAssets();
        String[] files;
        String assetBase;

        assetBase = (assetPath.length() > 0) ? assetPath + "/" : assetPath;

        try {
            files = mgr.list(assetPath);

            int i, l;
            InputStream is;
            OutputStream os;
            byte[] buffer;
            int c;

            l = files.length;
            for(i = 0; i < l; i++) {
                is = mgr.open(assetBase + files[i]);
                os = new FileOutputStream(new File(localDir, files[i]));

                // Copies in 100 KB chunks until read returns -1 at the end of the asset.
                buffer = new byte[100 * 1024];
                while ((c = is.read(buffer)) != -1) {
                    os.write(buffer, 0, c);
                }

                os.flush();
                os.close();
                is.close();
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like copyAssetDir but skips any target that already exists, so files already on disk
     * are kept across runs.
     */
    public void copyAssetsIfMissing(String assetPath, String localDir) {
        AssetManager mgr = context.getAssets();
        String[] files;
        String assetBase;

        assetBase = (assetPath.length() > 0) ? assetPath + "/" : assetPath;

        try {
            files = mgr.list(assetPath);

            InputStream is;
            OutputStream os;
            byte[] buffer;
            int c;

            for(String fn : files) {
                // prepare source file
                is = mgr.open(assetBase + fn);
                // prepare target file
                File lf = new File(localDir, fn);

                // keep existing files
                if (!lf.exists()) {
                    os = new FileOutputStream(lf);

                    buffer = new byte[100 * 1024];
                    while ((c = is.read(buffer)) != -1) {
                        os.write(buffer, 0, c);
                    }

                    os.flush();
                    os.close();
                    is.close();
                }
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the temp path as it is when it is not a readable directory, because listFiles then
     * returns null.
     */
    public void clearTempFiles() {
        // Deletes every entry inside the temp folder; the folder itself stays.
        if (getTempPath() != null) {
            File[] files = new File(getTempPath()).listFiles();
            if (files == null) return;
            for (File file : files) {
                FileUtils.deleteRecursively(file);
            }
        }
    }

    /**
     * Ensures <folder>/Medias/TimeLapses exists. The result for Medias is ignored, since mkdirs on
     * the inner folder also creates missing parents; only the inner step decides whether this
     * throws.
     */
    public void createTimeLapsesFolder(String folder) {
        boolean bSuccess = false;

        File dirVideo = new File(folder + File.separator + "Medias");

        if (!dirVideo.exists()) {
            dirVideo.mkdirs();
        }

        dirVideo = new File(dirVideo.getAbsolutePath() + File.separator + "TimeLapses");
        if (!dirVideo.exists()) {
            bSuccess = dirVideo.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " video folder fail");

        timeLapsesPath = dirVideo.getAbsolutePath();
    }

    /**
     * Overwrites same-named files in the photos and videos folders, so their paths must already be
     * set by init.
     */
    public void copyTestFiles() {
        copyAssetDir("testphotofiles", photosPath);
        copyAssetDir("testvideofiles", videosPath);
    }

    public void createTempFolder() {
        boolean bSuccess = false;

        // Lives in the app's external cache directory, not under the app root. The .nomedia file
        // makes the Android media scanner skip it, and a failure to create that marker is only
        // printed.
        File dirVideo = new File(context.getExternalCacheDir().getAbsolutePath() + File.separator + ".Temp");

        if (!dirVideo.exists()) {
            bSuccess = dirVideo.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create app temp folder fail");

        tempPath = dirVideo.getAbsolutePath();

        File tempMediaFile = new File(tempPath + File.separator + ".nomedia");

        try {
            tempMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the app root under dir, then each folder in turn, storing each absolute path in its
     * field. The DCIM video and temp folders are placed independently of dir; the rest go under
     * the root. A failing step throws, and the folders after it are left unset.
     */
    public void initFolders(File dir) {
        File dirResult = new File(dir, "Zaldarix");
        boolean bSuccess = false;

        // Make app root dir.
        if (!dirResult.exists()) {
            bSuccess = dirResult.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create app folder fail");
        appRoot = dirResult.getAbsolutePath();

        if (bSuccess) {
            createVideoFolder();
            createTempFolder();
            createProjectsFolder(appRoot);
            createVideosFolder(appRoot);
            createPhotosFolder(appRoot);
            createTimeLapsesFolder(appRoot);
            createCrashLogsFolder(appRoot);
            createTemplatesFolder(appRoot);
            createSceneFolder(appRoot);
        }
    }

    /**
     * Music is kept in a private app directory. This is the only place musicPath is set, and files
     * already present are kept.
     */
    public void copyMusic() {
        File dirMusic = context.getDir(".ZaldarixMusic", Context.MODE_PRIVATE);

        musicPath = dirMusic.getAbsolutePath();
        copyAssetsIfMissing("music", musicPath);
    }

    /**
     * Builds Medias, then Photos, under folder. As with the other media folders, only the Photos
     * step decides whether this throws.
     */
    public void createPhotosFolder(String folder) {
        boolean bSuccess = false;
        File dirPhoto = new File(folder + File.separator + "Medias");

        if (!dirPhoto.exists()) {
            bSuccess = dirPhoto.mkdirs();
        }

        dirPhoto = new File(dirPhoto.getAbsolutePath() + File.separator + "Photos");
        if (!dirPhoto.exists()) {
            bSuccess = dirPhoto.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " video folder fail");
        photosPath = dirPhoto.getAbsolutePath();
    }

    /**
     * Scene sits directly under the root, not under Medias.
     */
    public void createSceneFolder(String folder) {
        boolean bSuccess = false;
        File dirScene = new File(folder + File.separator + "Scene");

        if (!dirScene.exists()) {
            bSuccess = dirScene.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " video folder fail");
        scenePath = dirScene.getAbsolutePath();
    }

    public void createVideosFolder(String folder) {
        boolean bSuccess = false;
        File dirVideo = new File(folder + File.separator + "Medias");

        if (!dirVideo.exists()) {
            dirVideo.mkdirs();
        }

        dirVideo = new File(dirVideo.getAbsolutePath() + File.separator + "Videos");
        if (!dirVideo.exists()) {
            bSuccess = dirVideo.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " video folder fail");

        videosPath = dirVideo.getAbsolutePath();
    }

    public void createCrashLogsFolder(String folder) {
        boolean bSuccess = false;

        File dirCrashLogs = new File(folder + File.separator + "CrashLogs");

        if (!dirCrashLogs.exists()) {
            bSuccess = dirCrashLogs.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " folder fail");
        crashLogsPath = dirCrashLogs.getAbsolutePath();
    }

    /**
     * mkdirs returns false when the folder already exists, so the isDirectory check lets an
     * existing project folder pass and throws only when neither holds. The audio subfolder's
     * result is not checked.
     */
    public void createProjectFolder(String name) {
        File dirProjectKey = new File(projectsPath + File.separator + name);

        if (!dirProjectKey.mkdirs()) {
            if (!dirProjectKey.isDirectory())
                throw new RuntimeException("Create app Project folder fail : " + dirProjectKey.getPath());
        }

        File dirProjectAudio = new File(dirProjectKey.getAbsolutePath() + File.separator + "audio");
        dirProjectAudio.mkdirs();

    }

    /**
     * Also places a .nomedia marker so the media scanner skips project contents. Later runs keep
     * the existing marker, since createNewFile leaves an existing file alone.
     */
    public void createProjectsFolder(String folder) {
        boolean bSuccess = false;
        File dirProjects = new File(folder + File.separator + "Projects");

        if (!dirProjects.exists()) {
            bSuccess = dirProjects.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create app project folder fail");
        projectsPath = dirProjects.getAbsolutePath();

        File projectsNoMediaFile = new File(projectsPath + File.separator + ".nomedia");

        try {
            projectsNoMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void createTemplatesFolder(String folder) {
        boolean bSuccess = false;

        File dirTemplates = new File(folder + File.separator + ".Templates");

        if (!dirTemplates.exists()) {
            bSuccess = dirTemplates.mkdirs();
        } else {
            bSuccess = true;
        }

        if (!bSuccess)
            throw new RuntimeException("Create " + " folder fail");
        templatesPath = dirTemplates.getAbsolutePath();
    }

    /**
     * Estimates the size in MB as bitrate in bits per second, turned into MB per second, times the
     * duration. The duration metadata is in milliseconds and is divided by 1000 to give seconds.
     * This is compared with the free space of the volume.
     */
    public boolean hasSpaceForVideo(String videoFilePath, long bitrate) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoFilePath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();

        // Example: bitrate 8,388,608 gives 1 MB per second, and a duration of "60000" gives 60 s,
        // so 60 MB are needed. A missing duration gives 0 MB.
        long requiredSize = (long) (bitrate / 1024f / 1024f / 8 * ((duration != null ? Long.valueOf(duration) : 0L) / 1000f));
        StatFs stat = new StatFs(application.getInstance().getExternalFilesDir(null).getPath());

        // Free MB is block size times available blocks divided by 1,048,576. The comparison is
        // strict, so equal values return false.
        return requiredSize < (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / (1024 * 1024);
    }

    /**
     * Compares against the free space of the external files volume.
     */
    public boolean hasSpaceForSize(long second, long bitrate) {
        // second is divided by 1,000,000, so it is read as microseconds: 30,000,000 with bitrate
        // 8,388,608 gives 30 MB. The float result is truncated to whole MB.
        long size = (long) (bitrate / 1024f / 1024f / 8f * (second / 1000000f));
        StatFs stat = new StatFs(application.getInstance().getExternalFilesDir(null).getPath());
        if (size < (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / (1024 * 1024)) {
            return true;
        }

        return false;
    }

    /**
     * Uses a fixed 5,000,000 bps bitrate and adds a fifth as margin. A 100000 ms clip gives about
     * 0.596 MB/s times 100 s, truncated to 59 MB; the margin 59 / 5 truncates to 11, so 70 MB must
     * be free. A failure in release is swallowed so the check still runs.
     */
    public boolean hasSpaceForFile(String videoFilePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoFilePath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (RuntimeException | IOException e) {

        }

        long bitrate = 5000000;
        long requiredSize = (long) (bitrate / 1024f / 1024f / 8f * ((duration != null ? Long.valueOf(duration) : 0L) / 1000f)); // MByte
        long correct = (long) (requiredSize / 5f);
        requiredSize += correct;

        StatFs stat = new StatFs(application.getInstance().getExternalFilesDir(null).getPath());
        return requiredSize < (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / (1024 * 1024);
    }

    public String getDcimVideoPath() {
        return dcimVideoPath;
    }

    public String getPhotosPath() {
        return photosPath;
    }

    public String getProjectsPath() {
        return projectsPath;
    }

    /**
     * Looks in the music folder for a .jpg whose base name, as FileNameUtil gives it, equals that
     * of file. The first match in listing order is decoded, and null means no match. It depends on
     * copyMusic having set musicPath.
     */
    public Bitmap findJpegFor(File file) {
        // Find filter
        File dir = new File(musicPath);
        ExtensionFileFilter filter = new ExtensionFileFilter("jpg Type", new String[]{"jpg"}, false);

        // List matching files
        File[] fileList = dir.listFiles(filter);

        // Process file by file
        String reference = FileNameUtil.getBaseName(file.getName());
        for (File f : fileList) {
            f.getAbsolutePath();
            String candidate = FileNameUtil.getBaseName(f.getName());
            if (candidate.equals(reference)) {
                // found, return bitmap
                return BitmapFactory.decodeFile(f.getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * Returns the mp3 files in the music folder, unsorted, or null when that folder cannot be
     * listed.
     */
    public File[] listAudioFiles() {
        File audioDir = new File(musicPath);
        ExtensionFileFilter filter = new ExtensionFileFilter("Audio Type", new String[]{"mp3"}, false);

        return audioDir.listFiles(filter);
    }

    public String getScenePath() {
        return scenePath;
    }

    /**
     * Runs the same metadata lookup as MediaItem.getFilePath, starting from a File instead of a
     * stored path.
     */
    public String getFilePathFromFile(File uri) {
        String path = MediaUtils.extractMetadataValue(context, Uri.fromFile(uri));
        return path;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getTimeLapsesPath() {
        return timeLapsesPath;
    }
}
