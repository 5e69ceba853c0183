/*
 * One shared instance runs one ffmpeg process at a time: loadBinary only checks that ffmpeg
 * -version exits with 0, and execute streams the output on a separate thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import exceptions.AudioInitException;
import exceptions.AudioProcessException;

/**
 * Stand-in for the libffmpeg Android wrapper, whose bundled binaries only run on a device. It runs the
 * host's ffmpeg (Debian's /usr/bin/ffmpeg) with the given arguments on its own thread, stdin closed and
 * stderr merged, and reports each output line, then success or failure, then the finish.
 */
public class FFmpeg {
    private static final String binary = "ffmpeg";
    private static FFmpeg instance;
    private volatile Process process;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Unlike the library, which does the load on an AsyncTask and throws when the CPU is not
     * supported, this stub calls the handler synchronously and never throws.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws AudioInitException {
        handler.onStart();
        try {
            Process p = new ProcessBuilder(binary, "-version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("exit " + p.exitValue());
            }
            handler.onSuccess();
        } catch (IOException | InterruptedException e) {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public synchronized void execute(String[] args, final ExecuteBinaryResponseHandler handler) throws AudioProcessException {
        if (isFFmpegCommandRunning()) {
            throw new AudioProcessException("FFmpeg command is already running");
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(binary);
        cmd.addAll(Arrays.asList(args));
        final Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        } catch (IOException e) {
            handler.onStart();
            handler.onFailure(e.toString());
            handler.onFinish();
            return;
        }
        process = p;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                StringBuilder all = new StringBuilder();
                int exit = -1;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        all.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    exit = p.waitFor();
                } catch (IOException | InterruptedException e) {
                    all.append(e);
                }
                if (exit == 0) {
                    handler.onSuccess(all.toString());
                } else {
                    handler.onFailure(all.toString());
                }
                handler.onFinish();
            }
        }, "ffmpeg");
        reader.start();
    }

    public boolean isFFmpegCommandRunning() {
        Process p = process;
        return p != null && p.isAlive();
    }

    public boolean killRunningProcesses() {
        Process p = process;
        if (p != null) {
            p.destroy();
        }
        return true;
    }
}
