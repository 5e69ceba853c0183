package report;

import android.content.Context;

import app.ble.FileUtils;
import app.media.StorageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes exported scenes as {"zaldarix":{"version":"0.9","data":{...}}}, the format ImportSceneActivity
 * reads, into the scene folder.
 */
public class ReportWriter {

    /** Returns null when the scene cannot be put into JSON. */
    public static String toJson(ExportReport report) {
        try {
            // org.json drops a key whose value is null, so a null sceneName, wb or other string is
            // left out rather than written.
            JSONObject data = new JSONObject();
            data.put("sceneName", report.sceneName);
            data.put("captureInterval", report.captureInterval);
            data.put("playbackRate", report.playbackRate);
            data.put("wb", report.wb);
            // exposureMode is written as the label FileUtils gives for its number, not as the
            // number itself.
            data.put("exposureMode", FileUtils.toExposureLabel(String.valueOf(report.exposureMode)));
            data.put("exposureValue", report.exposureValue);
            JSONObject root = new JSONObject();
            root.put("version", "0.9");
            root.put("data", data);
            return new JSONObject().put("zaldarix", root).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Writes <scene folder>/<name>.json; false when json is null or the file cannot be written. */
    public static boolean writeJson(Context context, String name, String json) {
        if (json == null) {
            return false;
        }
        try {
            // FileWriter truncates, so an existing scene file of the same name is replaced.
            FileWriter writer = new FileWriter(new File(StorageManager.getInstance().getScenePath(), name + ".json"));
            writer.write(json);
            writer.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
