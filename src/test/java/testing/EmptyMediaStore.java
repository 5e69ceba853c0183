/*
 * A content provider registered for the authority "media" that holds no rows: queries and getType
 * return null, inserts give no Uri, and deletes and updates report zero rows changed.
 */
package testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's media index as a fresh device has it: empty. Deleting a row of it removes nothing. */
public class EmptyMediaStore extends ContentProvider {
    public static void install() {
        // Robolectric creates the provider and binds it to "media", so resolver calls on that
        // authority reach this empty store.
        Robolectric.setupContentProvider(EmptyMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
