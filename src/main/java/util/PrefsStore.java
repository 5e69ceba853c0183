/*
 * Opens a private SharedPreferences file under the caller's name and creates one Editor up front,
 * which subclasses share through the protected fields.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    protected Context context;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    public PrefsStore(Context context, String name) {
        this.context = context;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

}
