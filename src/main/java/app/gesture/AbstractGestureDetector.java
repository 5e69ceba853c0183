/*
 * Turns a stream of touch events into drag and fling callbacks, leaving the choice of pointer
 * coordinates to subclasses through getActiveX and getActiveY. A gesture starts on ACTION_DOWN,
 * becomes a drag once movement reaches the system touch slop, and ends on ACTION_UP with a
 * possible fling or on ACTION_CANCEL with none. A VelocityTracker lives for one gesture and is
 * recycled at its end. setListener must be called before a drag, because the drag and fling
 * callbacks are called without a null check.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import logging.LoggerProvider;

public abstract class AbstractGestureDetector
        implements GestureDetector
{
    protected GestureCallback listener;

    private VelocityTracker velocityTracker;

    /**
     * Last reported position; it is not updated until dragging starts, so the slop test measures
     * distance from the down point.
     */
    float lastX;
    float lastY;

    private boolean dragging;

    /**
     * Slop and fling speed come from ViewConfiguration, scaled for the device density.
     */
    final float touchSlop;
    final float minFlingVelocity;

    public AbstractGestureDetector(Context context)
    {
        final ViewConfiguration config = ViewConfiguration.get(context);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        touchSlop = config.getScaledTouchSlop();
    }

    @Override
    public void setListener(GestureCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                velocityTracker = VelocityTracker.obtain();
                if (velocityTracker != null)
                {
                    velocityTracker.addMovement(ev);
                } else
                {
                    LoggerProvider.getLogger().info("CupcakeGestureDetector",
                            "Velocity tracker is null");
                }

                lastX = getActiveX(ev);
                lastY = getActiveY(ev);
                dragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                final float dx = x - lastX;
                final float dy = y - lastY;

                // With a slop of 8, moving 6 pixels in x and 6 in y gives sqrt(72), about 8.49,
                // which starts a drag; that same move is also delivered as the first onDrag delta.
                if (!dragging)
                {
                    // Use Pythagoras to see if drag length reaches the
                    // touch slop
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (dragging)
                {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    if (velocityTracker != null)
                    {
                        // Apart from the down and up events, only movements made while dragging
                        // feed the tracker.
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                // Recycle Velocity Tracker
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                if (dragging)
                {
                    if (velocityTracker != null)
                    {
                        lastX = getActiveX(ev);
                        lastY = getActiveY(ev);

                        // Compute velocity in pixels per second
                        velocityTracker.addMovement(ev);
                        velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity(),
                                vY = velocityTracker.getYVelocity();

                        // If the velocity reaches minVelocity, perform a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)
                        {
                            // Velocities are negated before onFling; a fling needs either axis at
                            // or above the minimum, so vX = -300 and vY = 20 against a minimum of
                            // 150 passes on the x magnitude of 300.
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                }

                // Recycle Velocity Tracker
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        // Every event is consumed, including actions not handled above.
        return true;
    }

    abstract float getActiveX(MotionEvent ev);

    abstract float getActiveY(MotionEvent ev);

    @Override
    public boolean isDragging()
    {
        return dragging;
    }
}
