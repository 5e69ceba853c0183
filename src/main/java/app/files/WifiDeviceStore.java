/*
 * Stores Wi-Fi devices in the WIFIDevice table of the database from DatabaseHelper, each with a
 * password, a custom name, an original name and a default flag. The original name is the key for
 * every lookup and for the password update. It is quoted into the WHERE text with single quotes
 * doubled. saveWifiDevice clears the default flag on all rows before inserting the new one.
 */
package app.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldarix.application;

import app.db.DatabaseHelper;

public class WifiDeviceStore {
   private Context context;
   private SQLiteDatabase database;

   public WifiDeviceStore() {
      this.context = application.getContext();
      this.database = DatabaseHelper.getInstance(this.context);
   }

   public boolean saveWifiDevice(String password, String customName, String originalName) {
      ContentValues values = new ContentValues();
      // The newly saved device becomes the only default one
      values.put("is_default", Integer.valueOf(0));
      this.database.update("WIFIDevice", values, null, null);
      values.clear();
      values.put("password", password);
      values.put("custom_name", customName);
      values.put("original_name", originalName);
      values.put("is_default", Integer.valueOf(1));
      // The insert result is not examined, so the method returns true even when insert gives -1.
      this.database.insert("WIFIDevice", null, values);
      return true;
   }

   public boolean existsByOriginalName(String originalName) {
      // Calling replace on a null name throws NullPointerException, unlike the String.valueOf form
      // in DeviceNameStore.
      String escapedName = originalName.replace("\'", "\'\'");
      String selection = "original_name" + '=' + '\'' + escapedName + '\'';
      Cursor cursor = this.database.query("WIFIDevice", null, selection, null, null, null, null);
      // The cursor is closed after counting; a null cursor counts as an existing device.
      if(cursor != null) {
         boolean found = cursor.getCount() > 0;
         cursor.close();
         return found;
      }

      return true;
   }

   public String getPasswordByOriginalName(String originalName) {
      String[] columns = new String[]{"password"};
      String escapedName = originalName.replace("\'", "\'\'");
      String selection = "original_name" + '=' + '\'' + escapedName + '\'';
      // If several rows share the original name, the loop leaves the password of the last row
      // read; with no match the empty string is returned.
      Cursor cursor = this.database.query(true, "WIFIDevice", columns, selection, null, null, null, null, null);
      String password = "";
      if(cursor != null) {
         while(cursor.moveToNext()) {
            password = cursor.getString(0);
         }

         cursor.close();
      }

      return password;
   }

   public boolean updatePassword(String password, String originalName) {
      ContentValues values = new ContentValues();
      values.put("password", password);
      String escapedName = originalName.replace("\'", "\'\'");
      SQLiteDatabase db = this.database;
      String selection = "original_name" + '=' + '\'' + escapedName + '\'';
      boolean updated;
      // Reports success only when at least one row carried this original name.
      if(db.update("WIFIDevice", values, selection, null) > 0) {
         updated = true;
      } else {
         updated = false;
      }

      return updated;
   }
}
