/*
 * Creates and opens the app's SQLite store. Version 1 builds the Scenes, DeviceName and WIFIDevice
 * tables and seeds Scenes with eight rows. Callers share one writable database through a
 * synchronized static getter, which opens a new one when none is open. onUpgrade walks the
 * versions one at a time, each step in its own transaction.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, so every caller gets the same connection. Because getInstance is synchronized, two
     * threads cannot open it at the same moment.
     */
    private static SQLiteDatabase instance;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static synchronized SQLiteDatabase getInstance(Context context) {
        if (instance == null || !instance.isOpen()) {
            instance = new DatabaseHelper(context, "Zaldarix", null, 1).getWritableDatabase();
        }
        return instance;
    }

    public void insertDefaultScenes(SQLiteDatabase db) {
        // Seven rows have is_default 1 and the Unknown row has 0. Only Scenery has
        // is_current_scene 1, so the new table starts with exactly one current scene. The numeric
        // columns are given quoted text, which SQLite's integer affinity stores as numbers when it
        // reads as one, e.g. '30'.
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Scenery', 1, 1, 0, '2', '30', '0', '2', '0');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Travel', 1, 0, 0, '5', '30', '0', '2', '0');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Driving', 1, 0, 0, '10', '30', '0', '2', '0');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Party', 1, 0, 0, '5', '15', '0', '2', '0');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Sunrise', 1, 0, 0, '5', '20', '0', '2', '0');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Flower', 1, 0, 0, '60', '20', '0', '2', '0');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Custom', 1, 0, 0, '1', '1', '2', '1', '+3');");
        db.execSQL("INSERT INTO Scenes (" + ((("scene_name,is_default,is_current_scene,") + "is_unknown,capture_interval,playback_rate,") + "wb,exposure_mode,exposure_value") + ") VALUES ('Unknown', 0, 0, 0, '1', '1', '2', '1', '+3');");
    }

    public synchronized void close() {
        super.close();
    }

    /**
     * SQLiteOpenHelper calls this when the database is first created.
     */
    public void onCreate(SQLiteDatabase db) {
        Log.e("devuser", "db onCreate");
        db.execSQL("CREATE TABLE Scenes (id INTEGER PRIMARY KEY AUTOINCREMENT, scene_name TEXT NOT NULL, is_default BOOLEAN NOT NULL, is_current_scene BOOLEAN NOT NULL, is_unknown BOOLEAN NOT NULL, capture_interval INTEGER, playback_rate INTEGER, wb INTEGER, exposure_mode INTEGER, exposure_value INTEGER )");
        // The seed rows must come after the Scenes table is created, since the inserts target it.
        insertDefaultScenes(db);
        db.execSQL("CREATE TABLE DeviceName (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, custom_name TEXT )");
        db.execSQL("CREATE TABLE WIFIDevice (id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT NOT NULL, custom_name TEXT, original_name TEXT, is_default BOOLEAN NOT NULL )");
    }

    /**
     * Only oldVersion 1 has a step: it advances to 2 and marks its transaction successful without
     * changing the schema. endTransaction rolls back any transaction that was not marked
     * successful. getInstance requests version 1, so opening through it never reaches this method.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        while (newVersion > oldVersion) {
            db.beginTransaction();
            boolean success = false;
            switch (oldVersion) {
                case 1:
                    oldVersion++;
                    success = true;
                    break;
            }
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
    }
}
