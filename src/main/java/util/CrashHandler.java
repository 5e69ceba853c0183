/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it gathers
 * the package version and every Build field into deviceInfo, then writes them with the exception's
 * stack trace and its direct cause's stack trace into a timestamped ".cr" text file under
 * crashDir. After a pause it hands the crash to the handler that was installed before it.
 * getInstance and then init(context) must run before any crash, so that the context and the
 * previous handler are set.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.zaldarix.application;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * Перехват исключений.
 * При перехвате данные об исключении сохраняются в файл.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Holds the handler that was the default when init ran; every crash is finally forwarded to
     * it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Accumulates entries across calls and is never cleared, so a later put for the same key
     * replaces the earlier value.
     */
    private Properties deviceInfo = new Properties();
    /**
     * Evaluated when the singleton is constructed, so the application context and its external
     * files directory must already be available at the first getInstance call.
     */
    private String crashDir =
            application.getContext().getExternalFilesDir(null).getAbsolutePath();
    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static CrashHandler instance;
    private Context context;

    private CrashHandler() {

    }

    /**
     * Возвращает единственный экземпляр обработчика
     *
     * @return экземпляр CrashHandler
     */
    public static CrashHandler getInstance() {
        if (instance == null) instance = new CrashHandler();
        return instance;
    }

    /**
     * Обработка исключения
     *
     * собирает информацию об устройстве
     * Сохраняет информаци об ошибке
     */
    private boolean handleException(Throwable ex) {
        // A null throwable writes no report but still counts as handled.
        if (ex == null) {
            return true;
        }
        ex.getLocalizedMessage();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                Looper.loop();
            }

        }.start();
        // Uses the context stored by init, so init must come first; collecting here puts current
        // version and build values into the report.
        collectDeviceInfo(context);
        saveCrashInfoToFile(ex);
        // Both exits return true, which is what sends uncaughtException into its delay-and-forward
        // branch.
        return true;
    }

    /**
     * Сохранение ошибки
     * Сбор информации об ошибке
     *
     * @param ex ошибка
     * @return имя файла отчета или null при ошибке записи
     */
    private String saveCrashInfoToFile(Throwable ex) {
        Log.e("CrashHandler", "saveCrashInfoToFile");
        String fileName = "";
        StackTraceElement[] stacktrace = ex.getStackTrace();

        StringBuilder report = new StringBuilder();

        report.append("---------  Device Information ---------\n\n");
        Properties deviceInfo = this.deviceInfo;
        // stringPropertyNames comes from a hash-based Properties, so the device lines are not in
        // any fixed order.
        for (String key : deviceInfo.stringPropertyNames()) {
            report.append(key).append(" : ").append(deviceInfo.getProperty(key)).append("\n");
        }
        report.append("--------- End Device Information ---------\n\n");

        report.append(ex.toString());
        report.append("\n\n");
        report.append("--------- Stack trace ---------\n\n");
        for (StackTraceElement aStacktrace : stacktrace) {
            report.append("    ").append(aStacktrace.toString()).append("\n");
        }
        report.append("-------------------------------\n\n");

        // Only the immediate cause is written; causes nested deeper are not included.
        Throwable cause = ex.getCause();
        report.append("--------- Cause ---------\n\n");
        if (cause != null) {
            report.append(cause.toString()).append("\n\n");
            StackTraceElement[] causeStackTrace = cause.getStackTrace();
            for (StackTraceElement aCauseStackTrace : causeStackTrace) {
                report.append("    ").append(aCauseStackTrace.toString()).append("\n");
            }
        }
        report.append("-------------------------------\n\n");

        Date currentDate = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
                Locale.getDefault());

        try {
            System.currentTimeMillis();
            // The name has one-second resolution, and FileOutputStream truncates an existing file,
            // so a second report in the same second replaces the first.
            fileName = "crash-" + dateFormat.format(currentDate) + ".cr";
            FileOutputStream trace = new FileOutputStream(crashDir + File.separator + fileName);
            // getBytes encodes the report with the platform default charset.
            trace.write(report.toString().getBytes());
            trace.close();
            return fileName;
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occured while writing report file..." + fileName, e);
            return null;
        }

    }

    /**
     * Сбор информации
     *
     * Собирает информацию о приложении и устройстве
     *
     * @param context кантекст приложения
     */
    public void collectDeviceInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // A NameNotFoundException skips the version entries, but the Build fields below are
            // still collected.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                deviceInfo.put("app VersionName", pi.versionName == null ? "not set" : pi.versionName);
                deviceInfo.put("app VersionCode", String.valueOf(pi.versionCode));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "Error while collect package info", e);
        }

        // Each declared field of Build is stored under its own name. field.get(null) reads static
        // values, and Objects.toString turns a null value into "null". A field that cannot be read
        // is logged and skipped without stopping the loop.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), Objects.toString(field.get(null)));
            } catch (Exception e) {
                Log.e("CrashHandler", "Error while collect crash info", e);
            }
        }
    }

    /**
     *присвоение обработчика по умолчанию и сохраниение контекста
     */
    public void init(Context context) {
        this.context = context;
        // The current default is captured before it is replaced, so the earlier handler stays
        // reachable for forwarding.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    public void setCrashDir(String crashDir) {
        // Affects only reports written after this call; the directory itself is not created here.
        this.crashDir = crashDir;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Because handleException returns true for every input, this condition is false and
        // control takes the else branch, which waits three seconds and then forwards. An interrupt
        // during the wait is logged, and forwarding still happens.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "Error : ", e);
            }

            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
