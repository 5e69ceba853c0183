package app.files;

import app.camera.ChildSetting;
import app.camera.DeviceProfile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.camera.protocol.CameraState;

import com.zaldarix.application;

import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import com.zaldarix.R;

public class SceneStore {
   private static final String TAG = "b";
   private final int maxScenes = 5;
   private Context context;
   private SQLiteDatabase database;

   public SceneStore() {
      this.context = application.getContext();
      this.database = DatabaseHelper.getInstance(this.context);
   }

   private DeviceProfile readScene(Cursor cursor) {
      int idIndex = cursor.getColumnIndex("id");
      int nameIndex = cursor.getColumnIndex("scene_name");
      int defaultIndex = cursor.getColumnIndex("is_default");
      int currentIndex = cursor.getColumnIndex("is_current_scene");
      int unknownIndex = cursor.getColumnIndex("is_unknown");
      int captureIntervalIndex = cursor.getColumnIndex("capture_interval");
      int playbackRateIndex = cursor.getColumnIndex("playback_rate");
      int wbIndex = cursor.getColumnIndex("wb");
      int exposureModeIndex = cursor.getColumnIndex("exposure_mode");
      int exposureValueIndex = cursor.getColumnIndex("exposure_value");
      int id = cursor.getInt(idIndex);
      String nameLabel = this.context.getResources().getString(R.string.scene_name);
      String name = cursor.getString(nameIndex);
      int defaultFlag = cursor.getInt(defaultIndex);
      boolean isUnknown = false;
      boolean isDefault;
      if(defaultFlag == 1) {
         isDefault = true;
      } else {
         isDefault = false;
      }

      boolean isCurrent;
      if(cursor.getInt(currentIndex) == 1) {
         isCurrent = true;
      } else {
         isCurrent = false;
      }

      if(cursor.getInt(unknownIndex) == 1) {
         isUnknown = true;
      }

      // The "Unknown" scene is only listed while it is the current one
      if(TextUtils.equals("Unknown", name) && !isCurrent) {
         return null;
      } else {
         ArrayList settings = new ArrayList();
         String captureIntervalLabel = this.context.getResources().getString(R.string.capture_interval);
         String captureInterval = cursor.getString(captureIntervalIndex);
         String playbackRateLabel = this.context.getResources().getString(R.string.playback_rate);
         String playbackRate = cursor.getString(playbackRateIndex);
         String wbLabel = this.context.getResources().getString(R.string.white_balance);
         String wb = cursor.getString(wbIndex);
         String exposureModeLabel = this.context.getResources().getString(R.string.exposure_mode);
         String exposureMode = cursor.getString(exposureModeIndex);
         String exposureValueLabel = this.context.getResources().getString(R.string.exposure_value);
         String exposureValue = cursor.getString(exposureValueIndex);
         settings.add(new ChildSetting("capture_interval", captureIntervalLabel, captureInterval));
         settings.add(new ChildSetting("playback_rate", playbackRateLabel, playbackRate));
         settings.add(new ChildSetting("wb", wbLabel, wb));
         settings.add(new ChildSetting("exposure_mode", exposureModeLabel, exposureMode));
         settings.add(new ChildSetting("exposure_value", exposureValueLabel, exposureValue));
         return new DeviceProfile(id, "scene_name", nameLabel, name, isDefault, isCurrent, isUnknown, settings);
      }
   }

   private DeviceProfile readSceneLegacy(Cursor cursor) {
      int idIndex = cursor.getColumnIndex("id");
      int nameIndex = cursor.getColumnIndex("scene_name");
      int defaultIndex = cursor.getColumnIndex("is_default");
      int currentIndex = cursor.getColumnIndex("is_current_scene");
      int unknownIndex = cursor.getColumnIndex("is_unknown");
      int captureIntervalIndex = cursor.getColumnIndex("capture_interval");
      int playbackRateIndex = cursor.getColumnIndex("playback_rate");
      int wbIndex = cursor.getColumnIndex("wb");
      int exposureValueIndex = cursor.getColumnIndex("exposure_value");
      int id = cursor.getInt(idIndex);
      String nameLabel = this.context.getResources().getString(R.string.scene_name);
      String name = cursor.getString(nameIndex);
      int defaultFlag = cursor.getInt(defaultIndex);
      boolean isUnknown = false;
      boolean isDefault;
      if(defaultFlag == 1) {
         isDefault = true;
      } else {
         isDefault = false;
      }

      boolean isCurrent;
      if(cursor.getInt(currentIndex) == 1) {
         isCurrent = true;
      } else {
         isCurrent = false;
      }

      if(cursor.getInt(unknownIndex) == 1) {
         isUnknown = true;
      }

      if(TextUtils.equals("Unknown", name) && !isCurrent) {
         return null;
      } else {
         ArrayList settings = new ArrayList();
         String captureIntervalLabel = this.context.getResources().getString(R.string.capture_interval);
         String captureInterval = cursor.getString(captureIntervalIndex);
         String playbackRateLabel = this.context.getResources().getString(R.string.playback_rate);
         String playbackRate = cursor.getString(playbackRateIndex);
         String wbLabel = this.context.getResources().getString(R.string.white_balance);
         String wb = cursor.getString(wbIndex);
         String exposureValueLabel = this.context.getResources().getString(R.string.exposure_value);
         String exposureValue = cursor.getString(exposureValueIndex);
         settings.add(new ChildSetting("capture_interval", captureIntervalLabel, captureInterval));
         settings.add(new ChildSetting("playback_rate", playbackRateLabel, playbackRate));
         settings.add(new ChildSetting("wb", wbLabel, wb));
         settings.add(new ChildSetting("exposure_value", exposureValueLabel, exposureValue));
         return new DeviceProfile(id, "scene_name", nameLabel, name, isDefault, isCurrent, isUnknown, settings);
      }
   }

   public boolean canAddScene() {
      Cursor cursor = this.database.query(true, "Scenes", null, "scene_name!=\'Unknown\' AND is_default= 0", null, null, null, null, null);
      boolean canAdd = false;
      if(cursor != null) {
         int count = cursor.getCount();
         cursor.close();
         if(count < 5) {
            canAdd = true;
         }
      }

      return canAdd;
   }

   public boolean deleteScenes(String[] ids) {
      int index = 0;

      while(true) {
         int length = ids.length;
         if(index < length) {
            Log.e(TAG, "delete => " + ids[index]);
            ++index;
         } else {
            SQLiteDatabase db = this.database;
            String table = "Scenes";
            StringBuilder selection = new StringBuilder();
            selection.append("id IN (");
            // One "?," per id except the last, which gets the closing "?"
            String padding = new String(new char[ids.length - 1]);
            String placeholders = padding.replace("\u0000", "?,");
            selection.append(placeholders);
            selection.append("?)");
            String whereClause = selection.toString();
            boolean deleted;
            if(db.delete(table, whereClause, ids) > 0) {
               deleted = true;
            } else {
               deleted = false;
            }

            return deleted;
         }
      }
   }

   public long getSceneIdByName(String name) {
      String escapedName = name.replace("\'", "\'\'");
      String selection = "scene_name" + '=' + '\'' + escapedName + '\'' + " AND " + "is_default" + " = " + 0;
      Cursor cursor = this.database.query("Scenes", null, selection, null, null, null, null);
      long id = -1L;
      if(cursor != null) {
         while(cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndex("id"));
         }

         cursor.close();
      }

      return id;
   }

   public DeviceProfile insertScene(DeviceProfile profile) {
      String name = profile.getName();
      boolean isDefault = profile.isDefault();
      boolean isCurrent = profile.isCurrentScene();
      boolean isUnknown = profile.isUnknown();
      ContentValues values = new ContentValues();
      values.put("scene_name", name);
      values.put("is_default", Boolean.valueOf(isDefault));
      values.put("is_current_scene", Boolean.valueOf(isCurrent));
      values.put("is_unknown", Boolean.valueOf(isUnknown));
      List settings = profile.getSettings();
      int size = settings.size();

      for(int i = 0; i < size; ++i) {
         ChildSetting property = (ChildSetting)settings.get(i);
         values.put(property.getKey(), property.getValue());
      }

      profile.setId(this.database.insert("Scenes", null, values));
      return profile;
   }

   public boolean isDefaultSceneName(String name) {
      String escapedName = name.replace("\'", "\'\'");
      String selection = "scene_name" + '=' + '\'' + escapedName + '\'' + " AND " + "is_default" + " = " + 1;
      Cursor cursor = this.database.query("Scenes", null, selection, null, null, null, null);
      int count = 0;
      if(cursor != null) {
         count = cursor.getCount();
         cursor.close();
      }

      boolean exists;
      if(count > 0) {
         exists = true;
      } else {
         exists = false;
      }

      return exists;
   }

   public boolean existsScene(DeviceProfile profile) {
      List settings = profile.getSettings();
      int size = settings.size();
      float captureInterval = 0.0F;
      int playbackRate = 0;
      int wb = 0;
      int exposureMode = 0;
      int exposureValue = 0;

      for(int i = 0; i < size; ++i) {
         ChildSetting property = (ChildSetting)settings.get(i);
         String key = property.getKey();
         switch(key) {
         case "capture_interval":
            captureInterval = Float.valueOf(property.getValue());
            break;
         case "playback_rate":
            playbackRate = Integer.valueOf(property.getValue());
            break;
         case "wb":
            wb = Integer.valueOf(property.getValue());
            break;
         case "exposure_mode":
            exposureMode = Integer.valueOf(property.getValue());
            break;
         case "exposure_value":
            // Positive exposure values may carry a leading "+"
            exposureValue = property.getValue().equals("+1") ? 1
                  : property.getValue().equals("+2") ? 2 : property.getValue().equals("+3") ? 3 : Integer.valueOf(property.getValue()).intValue();
            break;
         default:
            break;
         }
      }

      String selection = "scene_name!=\'Custom\' AND capture_interval=" + captureInterval + " AND playback_rate=" + playbackRate + " AND wb=" + wb
            + " AND exposure_mode=" + exposureMode + " AND exposure_value=" + exposureValue;
      Cursor cursor = this.database.query(true, "Scenes", null, selection, null, null, null, "id", "1");
      int count;
      if(cursor != null) {
         count = cursor.getCount();
         cursor.close();
      } else {
         count = 0;
      }

      return count > 0;
   }

   public DeviceProfile getCurrentScene() {
      Cursor cursor = this.database.query(true, "Scenes", null, "is_current_scene=1", null, null, null, null, null);
      DeviceProfile profile = null;
      if(cursor != null) {
         while(cursor.moveToNext()) {
            profile = this.readScene(cursor);
         }

         cursor.close();
      }

      return profile;
   }

   public DeviceProfile getCurrentSettingsScene() {
      StringBuilder selection = new StringBuilder();
      selection.append("capture_interval");
      selection.append('=');
      selection.append(CameraState.getCaptureInterval());
      selection.append(" AND ");
      selection.append("playback_rate");
      selection.append('=');
      selection.append(CameraState.getExposureMode());
      selection.append(" AND ");
      selection.append("wb");
      selection.append('=');
      selection.append(CameraState.getBrightness());
      selection.append(" AND ");
      selection.append("exposure_mode");
      selection.append('=');
      selection.append(CameraState.getContrast());
      selection.append(" AND ");
      selection.append("exposure_value");
      selection.append('=');
      selection.append(CameraState.getSaturation());
      selection.append(" AND ");
      selection.append("is_unknown=0 AND scene_name!=\'Custom\'");
      String whereClause = selection.toString();
      Cursor cursor = this.database.query(true, "Scenes", null, whereClause, null, null, null, "id", "1");
      DeviceProfile profile = null;
      if(cursor != null) {
         while(cursor.moveToNext()) {
            profile = this.readScene(cursor);
         }

         cursor.close();
      }

      return profile;
   }

   public DeviceProfile getSceneByName(String name) {
      String escapedName = name.replace("\'", "\'\'");
      String selection = "scene_name" + '=' + '\'' + escapedName + '\'';
      Cursor cursor = this.database.query(true, "Scenes", null, selection, null, null, null, null, null);
      DeviceProfile profile = null;
      if(cursor != null) {
         while(cursor.moveToNext()) {
            profile = this.readScene(cursor);
         }

         cursor.close();
      }

      return profile;
   }

   public String[] getSceneNames() {
      SQLiteDatabase db = this.database;
      String[] columns = new String[]{"scene_name"};
      Cursor cursor = db.query(true, "Scenes", columns, "scene_name!=\'Unknown\'", null, null, null, null, null);
      if(cursor != null) {
         String[] names = new String[cursor.getCount()];
         int index = 0;

         while(cursor.moveToNext()) {
            String name = cursor.getString(0);
            names[index] = name;
            ++index;
         }

         cursor.close();
         return names;
      } else {
         return null;
      }
   }

   public List getAllScenes() {
      ArrayList scenes = new ArrayList();
      Cursor cursor = this.database.query("Scenes", null, null, null, null, null, null, null);
      if(cursor != null) {
         while(cursor.moveToNext()) {
            DeviceProfile checked = this.readScene(cursor);
            if(checked != null) {
               DeviceProfile profile = this.readScene(cursor);
               scenes.add(profile);
            }
         }

         cursor.close();
      }

      return scenes;
   }

   public List getAllScenesLegacy() {
      ArrayList scenes = new ArrayList();
      Cursor cursor = this.database.query("Scenes", null, null, null, null, null, null, null);
      if(cursor != null) {
         while(cursor.moveToNext()) {
            DeviceProfile checked = this.readSceneLegacy(cursor);
            if(checked != null) {
               DeviceProfile profile = this.readSceneLegacy(cursor);
               scenes.add(profile);
            }
         }

         cursor.close();
      }

      return scenes;
   }

   public boolean clearCurrentScene() {
      ContentValues values = new ContentValues();
      values.put("is_current_scene", Boolean.FALSE);
      this.database.update("Scenes", values, null, null);
      return true;
   }

   public boolean setCurrentScene(DeviceProfile profile) {
      ContentValues values = new ContentValues();
      values.put("is_current_scene", Boolean.TRUE);
      String selection = "id" + '=' + profile.getId();
      boolean updated;
      if(this.database.update("Scenes", values, selection, null) > 0) {
         updated = true;
      } else {
         updated = false;
      }

      if(updated) {
         CameraState.applyParams(profile);
      }

      return updated;
   }

   public boolean updateCustomScene() {
      float captureInterval = CameraState.getCaptureInterval();
      int playbackRate = CameraState.getExposureMode();
      int wb = CameraState.getBrightness();
      int exposureMode = CameraState.getContrast();
      int exposureValue = CameraState.getSaturation();
      ContentValues values = new ContentValues();
      values.put("is_current_scene", Boolean.TRUE);
      values.put("capture_interval", Float.valueOf(captureInterval));
      values.put("playback_rate", Integer.valueOf(playbackRate));
      values.put("wb", Integer.valueOf(wb));
      values.put("exposure_mode", Integer.valueOf(exposureMode));
      values.put("exposure_value", Integer.valueOf(exposureValue));
      SQLiteDatabase db = this.database;
      boolean updated;
      if(db.update("Scenes", values, "scene_name=\'Custom\'", null) > 0) {
         updated = true;
      } else {
         updated = false;
      }

      return updated;
   }

   public boolean updateScene(DeviceProfile profile) {
      long id = profile.getId();
      String name = profile.getName();
      boolean isDefault = profile.isDefault();
      boolean isCurrent = profile.isCurrentScene();
      ContentValues values = new ContentValues();
      values.put("scene_name", name);
      values.put("is_default", Boolean.valueOf(isDefault));
      values.put("is_current_scene", Boolean.valueOf(isCurrent));
      List settings = profile.getSettings();
      int size = settings.size();

      for(int i = 0; i < size; ++i) {
         ChildSetting property = (ChildSetting)settings.get(i);
         values.put(property.getKey(), property.getValue());
      }

      SQLiteDatabase db = this.database;
      StringBuilder selection = new StringBuilder();
      selection.append("id");
      selection.append('=');
      selection.append(id);
      String whereClause = selection.toString();
      boolean updated = false;
      if(db.update("Scenes", values, whereClause, null) > 0) {
         updated = true;
      }

      if(updated) {
         CameraState.applyParams(profile);
      }

      return updated;
   }

   public boolean updateCustomSceneFromCurrent() {
      DeviceProfile current = this.getCurrentScene();
      boolean updated = true;
      ContentValues values = new ContentValues();
      List settings = current.getSettings();
      int size = settings.size();

      for(int i = 0; i < size; ++i) {
         ChildSetting property = (ChildSetting)settings.get(i);
         values.put(property.getKey(), property.getValue());
      }

      SQLiteDatabase db = this.database;
      String selection = "scene_name=\'Custom\'";
      if(db.update("Scenes", values, selection, null) <= 0) {
         updated = false;
      }

      return updated;
   }

   public boolean updateSceneBasic(DeviceProfile profile) {
      long id = profile.getId();
      String name = profile.getName();
      boolean isDefault = profile.isDefault();
      ContentValues values = new ContentValues();
      values.put("scene_name", name);
      values.put("is_default", Boolean.valueOf(isDefault));
      List settings = profile.getSettings();
      int size = settings.size();

      for(int i = 0; i < size; ++i) {
         ChildSetting property = (ChildSetting)settings.get(i);
         values.put(property.getKey(), property.getValue());
      }

      String selection = "id" + '=' + id;
      return this.database.update("Scenes", values, selection, null) > 0;
   }
}
