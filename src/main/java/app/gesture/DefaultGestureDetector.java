package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch scaling to the single-pointer drag and fling handling.
 */
public class DefaultGestureDetector
        extends MultiPointerGestureDetector
{
    protected final ScaleGestureDetector detector;

    public DefaultGestureDetector(Context context)
    {
        super(context);
        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float scaleFactor = detector.getScaleFactor();

                // Returning false on a NaN or infinite factor keeps the detector's movement
                // accumulating, and the listener never gets the bad factor.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
                    return false;

                listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                // Returning true lets the pinch start.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
            }
        };
        detector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    public boolean isScaling()
    {
        return detector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The scale detector sees every event first; the base class still handles the same event.
        detector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
