/*
 * Logger backed by android.util.Log at the info and debug levels.
 */
package logging;

import android.util.Log;

public class AndroidLogger implements Logger {

    @Override
    public int info(String tag, String text) {
        return Log.i(tag, text);
    }

    @Override
    public int debug(String tag, String text) {
        return Log.d(tag, text);
    }
}
