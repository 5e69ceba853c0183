/*
 * Runs ffmpeg commands to trim and change the speed of audio, extract audio, probe a file's
 * duration and frame rate, and reverse video segment by segment, turning the library's
 * asynchronous callbacks into blocking calls. Each operation sets a flag, starts ffmpeg, then
 * polls that flag every 100 ms on the calling thread until a callback clears it or running turns
 * false. So start() must be called first, and cancel() from another thread ends the wait and kills
 * the ffmpeg process. Progress is parsed from ffmpeg's log lines and posted to a listener on the
 * main thread as a percentage of a job made of len steps, where this call is step pos. Status and
 * timing fields live on the instance and are shared by every operation, and reverseVideo calls
 * getDurationUs, getFps and concat in turn.
 */
package media;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.zaldarix.R;

import app.media.VideoProjectManager;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import util.FileUtils;

import exceptions.AudioInitException;
import exceptions.AudioProcessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Holds one FFmpeg instance and the flags that its callbacks clear to release the blocking waits
 * below.
 */
public class AudioProcessor {
    static final String TAG = "a";
    FFmpeg ffmpeg;
    Context context;
    /**
     * Gate for every wait loop: while false, each operation stops waiting, kills any running
     * ffmpeg command and returns. Set by start() and cleared by cancel().
     */
    private boolean running = false;
    /**
     * Set by onSuccess and returned by trimAndChangeSpeed and extractAudio; reset to false before
     * each run and on failure.
     */
    boolean outputReady=false;
    /**
     * Cleared by onFailure or onFinish of the trim and extract commands to end their polling loop.
     */
    boolean busy = false;
    /**
     * Polling flag for concat and for each segment of reverseVideo.
     */
    boolean encoding;
    long durationUs;//probed media duration
    /**
     * Total length in microseconds, used as the denominator of per-step progress; 0 means unknown
     * and leaves progress at its last value.
     */
    long inputDurationUs;
    /**
     * Encoded position in microseconds, parsed from the time= field of ffmpeg's size= lines.
     */
    long processedUs;
    private boolean probingDuration;
    private boolean probingFps;
    /**
     * Frame rate parsed by getFps; -1 when no fps entry was found.
     */
    float fps;
    /**
     * Overall percentage across len steps. Posted Runnables read it when they run, so they report
     * the latest value, not the value at posting time.
     */
    float progress;
    /**
     * The time= value, in microseconds, from the last frame= line of the previous reverse segment;
     * used to shift the start of the next segment.
     */
    long lastFrameUs = 0;
    boolean hasVideoOutput;//有無影像輸出
    /**
     * Listener calls are posted here so they run on the main thread rather than on the thread that
     * delivers ffmpeg output.
     */
    private Handler mainHandler=new Handler(Looper.getMainLooper());
    /**
     * Obtains the FFmpeg instance and starts loading its binary. Loading is asynchronous and a
     * failure is only logged, so the constructor returns before the binary is ready.
     */
    public AudioProcessor(Context c) throws AudioInitException {
        context = c;
        ffmpeg = FFmpeg.getInstance(context);
        ffmpeg.loadBinary(new LoadBinaryResponseHandler(){

            @Override
            public void onFailure() {
                Log.e(TAG,"loadBinary onFailure");
            }
        });
    }
    final void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
    /**
     * Writes texts to fileName with the platform default charset, replacing any existing file. An
     * IOException is logged and swallowed, so callers carry on as if the file had been written.
     */
    private void writeFile(String texts,String fileName){
        try {
            OutputStreamWriter writer = null;
            File file = new File(fileName);
            FileOutputStream stream =new FileOutputStream(file);
            writer = new OutputStreamWriter(stream);
            writer.write(texts);
            writer.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    /**
     * Clears running so every wait loop exits within about 100 ms and the operation kills its
     * ffmpeg process; busy is also cleared. start() must be called again before the next
     * operation.
     */
    public void cancel(){
        running = false;
        this.busy=false;
    }
    /**
     * Joins the files named in the concat list file lists into output using stream copy (-c copy),
     * blocking until ffmpeg ends or cancel() is called. The command is split on spaces, so lists
     * and output must contain none.
     */
    public void concat(String lists,String output) throws AudioProcessException {
        encoding = true;
        String[] cmd = ("-f concat -i "+lists+" -c copy -y "+output).split(" ");
        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String output) {
            }

            @Override
            public void onFailure(String output) {
                encoding=false;
            }

            @Override
            public void onProgress(String message) {
            }

            @Override
            public void onFinish() {
                encoding=false;
            }
        });
        // Blocks the calling thread until onFailure or onFinish clears encoding.
        while (encoding&&running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // On cancel, stops the ffmpeg process that is still running so it does not keep writing
        // output.
        if(!running) {
            if(ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
        }
    }
    /**
     * Cuts durationUs microseconds from inputPath starting at startUs, drops the video, applies
     * the speed ratio with atempo filters and resamples to rate Hz into outputPath. pos and len
     * place this call as step pos of len in the overall progress. Returns true only if ffmpeg
     * reported success and the call was not cancelled.
     */
    public boolean trimAndChangeSpeed(String inputPath,String outputPath,long startUs,long durationUs,float ratio,int rate,int len,int pos,final VideoProjectManager.ProgressListener listener) throws AudioProcessException {
        // Spaces become %20 so the command string can be split on spaces, then each argument is
        // restored below. A path that already contains %20 also comes out with spaces in its
        // place.
        inputPath = inputPath.replace(" ","%20");
        outputPath = outputPath.replace(" ","%20");
        outputReady=false;
        processedUs = 0;
        // The parameter durationUs shadows the field, so the durationUs field is left unchanged
        // here.
        inputDurationUs = durationUs;
        // Example: pos 1 of len 4 starts at 25%.
        float perPro = ((float)pos/(float)len)*100;
        progress = perPro;
        // -ss and -t take seconds; for example, startUs 2500000 becomes 2.5.
        float ss = (float)startUs/1000000f;
        float dd = (float)durationUs/1000000f;
        String exe;
        // One atempo stage accepts factors from 0.5 to 2.0, so larger or smaller ratios are split
        // into a chain whose factors multiply to the ratio. Example: ratio 5 gives
        // atempo=2.0,atempo=2.0,atempo=1.25 (2*2*1.25 = 5), and ratio 0.2 gives
        // atempo=0.5,atempo=0.5,atempo=0.8.
        if(ratio>2f) {
            exe = "atempo=2.0";
            ratio/=2f;
            while (ratio>2f) {
                exe += ",atempo=2.0";
                ratio /= 2f;
            }
            exe += ",atempo="+ratio;
        }else if(ratio<0.5f){
            exe = "atempo=0.5";
            ratio/=0.5f;
            while (ratio<0.5f) {
                exe += ",atempo=0.5";
                ratio /= 0.5f;
            }
            exe += ",atempo="+ratio;
        }else{
            exe = "atempo="+ratio;
        }
        // -ss placed before -i seeks the input before decoding; -vn drops video and -ar sets the
        // output sample rate.
        String[] cmd = ("-ss "+ss+" -i "+inputPath+" -t "+dd+" -vn -filter:a "+exe+" -ar "+rate+" -y "+outputPath).split(" ");
        for(int i=0;i<cmd.length;i++){
            cmd[i] = cmd[i].replace("%20"," ");
        }
        // Set before execute so the wait loop below does not exit at once.
        busy=true;
        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                /**開始處理*/
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(context.getString(R.string.t_audio)+" AudioTrim&Speed",progress);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String output) {
                /**見 onFinish*/
                outputReady = true;
            }

            @Override
            public void onProgress(final String output) {
                /**持續更新每次編碼的長度和驅動效率，輸出訊息與目前編碼位置跟速度相關*/
                String value = output.trim();
                // Parses a line such as size=  256kB time=00:00:05.12 bitrate=... Splitting on =
                // gives a third piece, 00:00:05.12 bitrate, whose first word is 00:00:05.12, which
                // is 5.12 s or 5120000 us.
                if (value.startsWith("size=")) {
                    String time = value.split("=")[2].split(" ")[0];
                    String[] d = time.split(":");
                    float hour = Float.valueOf(d[0]);
                    float minute = Float.valueOf(d[1]);
                    float sec = Float.valueOf(d[2]);
                    processedUs = (long) ((((hour*60)+minute)*60+sec)*1000000f);
                    // Example: pos 1, len 4 and half the input encoded give (1 + 0.5) / 4 * 100 =
                    // 37.5%.
                    if (inputDurationUs != 0) {
                        float videoProgress = (float) ((float) processedUs / (float) inputDurationUs);
                        progress = (pos + videoProgress) / (float) len * 100;
                    }
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(context.getString(R.string.t_audio)+" AudioTrim&Speed",progress);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String output) {
                /**有時指令輸入有問題，編碼過程在此釋放**/
                outputReady=false;
                busy=false;
                // On failure the listener receives ffmpeg's output text as its message instead of
                // the usual label.
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(output,progress);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                /**編碼完成，釋放處理*/
                busy=false;
                // End of this step; for example, pos 1 of len 4 reports 50%.
                float endPro = (pos+1f)/(float)len*100;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(context.getString(R.string.audio_processed),endPro);
                        }
                    }
                });
            }
        });
        // Polls every 100 ms on the calling thread. Listener updates are posted to the main
        // looper, so if this is called from the main thread they only run after the method
        // returns.
        while (busy&&running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // When cancelled, kills ffmpeg and returns false whatever outputReady holds.
        if(!running) {
            if(ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
            return false;
        }
        return outputReady;
    }
    /**
     * Writes the audio of input to output at rate Hz and 128 kb/s without video, reporting
     * progress as step pos of len. Returns true only if ffmpeg succeeded and the call was not
     * cancelled.
     */
    public boolean extractAudio(String input,String output,int rate,int len,int pos,final VideoProjectManager.ProgressListener listener) throws AudioProcessException {
        outputReady=false;
        processedUs = 0;
        // Unknown until ffmpeg prints the input's Duration: line; until then, size= lines update
        // processedUs but not progress.
        inputDurationUs = 0;
        float perPro = ((float)pos/(float)len)*100;
        progress = perPro;
        String[] cmd = ("-i "+input.replace(" ","%20")+" -vn -ar "+rate+" -b:a 128k -y "+output.replace(" ","%20")).split(" ");
        for(int i=0;i<cmd.length;i++){
            cmd[i] = cmd[i].replace("%20"," ");
        }
        busy=true;
        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                /**開始處理*/
                final float startPro = (float)pos/(float)len*100;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(context.getString(R.string.t_audio),startPro);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String output) {
                /**見 onFinish*/
                outputReady = true;
            }

            @Override
            public void onProgress(final String msg) {
                /**持續更新每次編碼的長度和驅動效率，輸出訊息與目前編碼位置跟速度相關*/
                String value = msg.trim();
                // Example: from Duration: 00:01:30.50, start: 0.000000, the first comma piece is
                // Duration: 00:01:30.50 and its second word is 00:01:30.50, so (0*60+1)*60+30.5 =
                // 90.5 s = 90500000 us.
                if (value.startsWith("Duration:")) {
                    String width = value.split(",")[0];
                    String time = width.split(" ")[1];
                    String[] d = time.split(":");
                    float hour = Float.valueOf(d[0]);
                    float minute = Float.valueOf(d[1]);
                    float sec = Float.valueOf(d[2]);
                    inputDurationUs = (long) ((((hour*60)+minute)*60+sec)*1000000f);
                }
                if (value.startsWith("size=")) {
                    String time = value.split("=")[2].split(" ")[0];
                    String[] d = time.split(":");
                    float hour = Float.valueOf(d[0]);
                    float minute = Float.valueOf(d[1]);
                    float sec = Float.valueOf(d[2]);
                    processedUs = (long) ((((hour*60)+minute)*60+sec)*1000000f);
                    if (inputDurationUs != 0) {
                        float videoProgress = (float) ((float) processedUs / (float) inputDurationUs);
                        progress = (pos + videoProgress) / (float) len * 100;
                    }
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(context.getString(R.string.t_audio),progress);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String output) {
                /**有時指令輸入有問題，編碼過程在此釋放**/
                outputReady=false;
                busy=false;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(output,progress);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                /**編碼完成，釋放處理*/
                busy=false;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        float endPro = (float)(pos+1)/(float)len*100;
                        if (listener != null) {
                            listener.onProgress(context.getString(R.string.audio_processed),endPro);
                        }
                    }
                });
            }
        });
        while (busy&&running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        if(!running) {
            if(ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
            return false;
        }
        return outputReady;
    }
    /**
     * Runs ffmpeg with only an input so that it prints the input's details, and reads the length
     * from its Duration: line. Returns microseconds, 0 if ffmpeg started but printed no Duration:
     * line, or -1 if onStart was not called before the wait ended.
     */
    public long getDurationUs(String input) throws AudioProcessException {
        String[] length = ("-i "+input.replace(" ","%20")).split(" ");
        for(int i=0;i<length.length;i++){
            length[i] = length[i].replace("%20"," ");
        }
        // onSuccess, onFailure and onFinish all clear this flag, so the parsed value is returned
        // whatever exit status ffmpeg reports.
        probingDuration=true;
        durationUs = -1;
        ffmpeg.execute(length, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                /**開始處理*/
                durationUs = 0;
            }

            @Override
            public void onSuccess(String output) {
                probingDuration=false;
            }

            @Override
            public void onProgress(String output) {
                /**持續更新每次編碼的長度和驅動效率，輸出訊息與目前編碼位置跟速度相關*/
                String value = output.trim();
                if (value.startsWith("Duration:")) {
                    String width = value.split(",")[0];
                    String time = width.split(" ")[1];
                    String[] d = time.split(":");
                    float hour = Float.valueOf(d[0]);
                    float minute = Float.valueOf(d[1]);
                    float sec = Float.valueOf(d[2]);
                    durationUs = (long) ((((hour*60)+minute)*60+sec)*1000000f);
                }
            }

            @Override
            public void onFailure(String output) {
                /**有時指令輸入有問題，編碼過程在此釋放**/
                probingDuration=false;
            }

            @Override
            public void onFinish() {
                /**編碼完成，釋放處理*/
                probingDuration=false;
            }
        });
        while (probingDuration&&running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        
        if(!running) {
            if(ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
        }
        return durationUs;
    }
    /**
     * Probes videoPath the same way as getDurationUs and returns the first value ending in fps on
     * the Stream #0:0 line, or -1 if there is none.
     */
    public float getFps(String videoPath) throws AudioProcessException {
        String[] length = ("-i "+videoPath.replace(" ","%20")).split(" ");
        for(int i=0;i<length.length;i++){
            length[i] = length[i].replace("%20"," ");
        }
        probingFps=true;
        fps = -1f;
        ffmpeg.execute(length, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                /**開始處理*/
            }

            @Override
            public void onSuccess(String output) {
                probingFps=false;
            }

            @Override
            public void onProgress(String output) {
                /**持續更新每次編碼的長度和驅動效率，輸出訊息與目前編碼位置跟速度相關*/
                String value = output.trim();
                // Example: Stream #0:0(und): Video: h264, yuv420p, 1920x1080, 29.97 fps, 29.97 tbr
                // splits on commas into a piece " 29.97 fps", which gives 29.97.
                if (value.startsWith("Stream #0:0")) {//first stream of the input
                    String[] streamInfo = value.split(",");
                    for(String info:streamInfo){
                        if(info.endsWith(" fps")){
                            info = info.replace(" fps","").trim();
                            fps = Float.valueOf(info);
                            break;
                        }
                    }
                }
                
            }

            @Override
            public void onFailure(String output) {
                /**有時指令輸入有問題，編碼過程在此釋放**/
                probingFps=false;
            }

            @Override
            public void onFinish() {
                /**編碼完成，釋放處理*/
                probingFps=false;
            }
        });
        while (probingFps&&running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        
        if(!running) {
            if(ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
        }
        return fps;
    }

    /**
     * Reverses the video of input into output without audio. It cuts the input into short
     * segments, encodes each one reversed into tempPath, concatenates the segments in reverse
     * order and deletes tempPath. Returns false if no duration is found or the call is cancelled;
     * otherwise returns hasVideoOutput as the segments left it.
     */
    public boolean reverseVideo(String input, String output,String tempPath,int len,int pos,final VideoProjectManager.ProgressListener listener) throws IOException, AudioProcessException {
        String inputPath = input.replace(" ","%20");
        // Also overwrites the durationUs field, which the segment callbacks use as the progress
        // denominator.
        durationUs = getDurationUs(input);
        long skippedUs = 0;
        if(durationUs<=0){
            return false;
        }
        // Input length in seconds; it bounds the segment start times.
        float prize = (float)durationUs/1000000f;
        float fps = getFps(input);
        ArrayList<String> files = new ArrayList<>();
        if(fps<0){
            fps = VideoProjectManager.getVideoDuration(input);
        }

        String jvmSize = Long.toString(Runtime.getRuntime().maxMemory());
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String androidMemory = Integer.toString(activityManager.getMemoryClass());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 1048576L;
        // Segment length in seconds, chosen from the available system memory in megabytes, because
        // ffmpeg's reverse filter holds a whole segment's frames in memory.
        final int maxCutLen;
        if(availableMegs<600){
            maxCutLen = 3;
        }else if(availableMegs<300){
            maxCutLen = 1;
        }else{
            maxCutLen = 5;
        }
        int cutLen = maxCutLen;
        // Shortens segments by one second when the last one would be under a second long. Example:
        // prize 10.5 and maxCutLen 5 leave a remainder of 0.5, so cutLen becomes 4 and segments
        // start at 0, 4 and 8 instead of 0, 5 and 10, where the 0.5 s tail would be dropped by the
        // length check below.
        if(maxCutLen>1 && (prize%maxCutLen)<1f){
            cutLen--;
        }
        hasVideoOutput = false;
        for(int i=0;i<prize;i+=cutLen){
            encoding = true;
            final String fName = "reverse"+i+".mp4";
            float startSec = i;
            // skip the part already covered by the previous segment's last frame
            long startUs = (i-cutLen)*1000000l+lastFrameUs+skippedUs;
            long zero = i*1000000l;
            // Example: cutLen 4, i 4, the previous segment ending at 4.04 s and nothing skipped
            // yet give startUs 0 + 4040000 = 4040000, above 4000000. So skippedUs becomes 40000
            // and this segment starts at 4.04 s; skippedUs carries into later segments.
            if(zero<startUs){
                skippedUs = startUs-zero;
                startSec+=(float)skippedUs/1000000f;
            }
            // -accurate_seek with -ss before -i seeks precisely; -an drops audio. trim=duration
            // keeps cutLen seconds, which reverse then plays backwards, encoded with x264 at the
            // ultrafast preset and crf 30. The command is split on spaces, so tempPath must
            // contain none.
            String[] length = ("-accurate_seek -ss "+startSec+" -i "+inputPath+" -an -c:v libx264 -crf 30 -preset ultrafast -avoid_negative_ts 1 -vf trim=duration="+cutLen+".0,reverse"+" -r "+fps+" -y "+tempPath+File.separator+fName).split(" ");
            for(int j=0;j<length.length;j++){
                length[j] = length[j].replace("%20"," ");
            }
            // A segment with less than a second left is not encoded, and the loop ends.
            if(prize-startSec>=1f) {
                final float finalStart = startSec;
                ffmpeg.execute(length, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        // The start of this segment as a fraction of the whole input, mapped into
                        // step pos of len.
                        float startP = (finalStart*1000000f)/(float)durationUs;
                        startP = (pos+startP)/(float)len;
                        startP*=100;
                        final float finalStartP = startP;
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onProgress(context.getString(R.string.reverse_processing),finalStartP);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String output) {
                        // A segment is kept for concatenation only once its video: summary has
                        // reported a non-zero size.
                        if(hasVideoOutput){
                            files.add(fName);
                        }
                    }

                    @Override
                    public void onFailure(String output) {
                        encoding = false;
                        hasVideoOutput = false;
                    }

                    @Override
                    public void onProgress(String output) {
                        String msg = output.trim();
                        // Example: in frame=  120 fps= 60 q=-1.0 Lsize=  1024kB time=00:00:04.00
                        // bitrate=..., splitting on = gives 00:00:04.00 bitrate at index 5, so the
                        // time is 4.00 s; it is stored in lastFrameUs for the next segment's
                        // start.
                        if (msg.startsWith("frame=")) {
                            msg = msg.split("=")[5];
                            String time = msg.split(" ")[0];
                            String[] d = time.split(":");
                            float hour = Float.valueOf(d[0]);
                            float minute = Float.valueOf(d[1]);
                            float sec = Float.valueOf(d[2]);
                            long encodeTime = (long) ((((hour*60)+minute)*60+sec)*1000000f);
                            lastFrameUs = encodeTime;
                            float videoProgress = (finalStart*1000000f+encodeTime)/(float)durationUs;
                            float vp = (pos+videoProgress)/(float)len;
                            vp*=100;
                            final float finalVp = vp;
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener!=null){
                                        listener.onProgress(context.getString(R.string.reverse_processing),finalVp);
                                    }
                                }
                            });
                        }else if(msg.startsWith("video:")){
                            // Example: video:1234kB audio:0kB gives 1234 after the colon once kB
                            // is removed.
                            String vSize = msg.split(" ")[0];
                            String[] v = vSize.split(":");
                            int size = Integer.valueOf(v[1].replace("kB",""));
                            if(size>0){
                                hasVideoOutput = true;
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        encoding = false;
                    }
                });
                // Waits for this segment before starting the next one, because the next start
                // depends on this segment's lastFrameUs.
                while (encoding&&running) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }else{
                break;
            }
            if(!running) {
                if(ffmpeg.isFFmpegCommandRunning()){
                    ffmpeg.killRunningProcesses();
                }
                break;
            }
        }
        if(!running) {
            return false;
        }
        // The list is built from last to first, so the reversed segment holding the end of the
        // input comes first in the output. Names are relative, and ffmpeg's concat demuxer
        // resolves them against the list file's folder, which is tempPath.
        String content = "";
        for(int i=files.size()-1;i>=0;i--){
            String f = "file '"+files.get(i)+"'\n";
            content+=f;
        }
        // When no segment produced video, no list is written and output is not created.
        if(content.length()>0) {
            String txt = tempPath + File.separator + "concats" + ".txt";
            writeFile(content, txt);
            concat(txt, output);
        }
        // Runs after concat has returned, when the segments and list are no longer needed.
        FileUtils.deleteRecursively(new File(tempPath));
        return hasVideoOutput;
    }
    /**
     * Must be called before any operation. Otherwise each wait loop ends at once, ffmpeg is
     * killed, and trim, extract and reverse return false.
     */
    public void start(){
        running = true;
    }
}
