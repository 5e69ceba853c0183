/*
 * Creates a DefaultGestureDetector for the context and attaches the given callback before
 * returning it.
 */
package app.gesture;

import android.content.Context;

public abstract class GestureDetectorFactory
{
    public static GestureDetector create(Context context, GestureCallback listener)
    {
        GestureDetector result = new DefaultGestureDetector(context);
        result.setListener(listener);

        return result;
    }
}
