/*
 * Keeps a user-chosen custom name for each device address in the DeviceName table of the database
 * handed out by DatabaseHelper. Rows are added by insertDeviceName, read back by address, tested
 * by custom name and renamed by address. Each lookup builds its WHERE text by quoting the value
 * and doubling any single quote inside it.
 */
package app.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldarix.application;

import app.db.DatabaseHelper;

public class DeviceNameStore {
   private Context context;
   private SQLiteDatabase database;

   public DeviceNameStore() {
      this.context = application.getContext();
      this.database = DatabaseHelper.getInstance(this.context);
   }

   /**
    * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
    */
   public long insertDeviceName(String address, String customName) {
      ContentValues values = new ContentValues();
      values.put("address", address);
      values.put("custom_name", customName);
      return this.database.insert("DeviceName", null, values);
   }

   public boolean existsByCustomName(String customName) {
      // String.valueOf turns a null name into the text null, and a name such as it's becomes
      // 'it''s' in the clause.
      String selection = "custom_name" + '=' + '\'' + String.valueOf(customName).replace("\'", "\'\'") + '\'';
      Cursor cursor = this.database.query("DeviceName", null, selection, null, null, null, null);
      // The cursor is closed after counting; a null cursor is reported as a match.
      if(cursor != null) {
         boolean found = cursor.getCount() > 0;
         cursor.close();
         return found;
      }

      return true;
   }

   public String getCustomNameByAddress(String address) {
      String[] columns = new String[]{"custom_name"};
      String selection = "address" + '=' + '\'' + String.valueOf(address).replace("\'", "\'\'") + '\'';
      // Distinct query: the loop keeps the value of the last row read, and the empty string stays
      // when no row matches.
      Cursor cursor = this.database.query(true, "DeviceName", columns, selection, null, null, null, null, null);
      String customName = "";
      if(cursor != null) {
         while(cursor.moveToNext()) {
            customName = cursor.getString(0);
         }

         cursor.close();
      }

      return customName;
   }

   public boolean updateCustomName(String address, String customName) {
      ContentValues values = new ContentValues();
      values.put("custom_name", customName);
      SQLiteDatabase db = this.database;
      String selection = "address" + '=' + '\'' + String.valueOf(address).replace("\'", "\'\'") + '\'';
      boolean updated;
      // True only when update reports at least one row with this address.
      if(db.update("DeviceName", values, selection, null) > 0) {
         updated = true;
      } else {
         updated = false;
      }

      return updated;
   }
}
