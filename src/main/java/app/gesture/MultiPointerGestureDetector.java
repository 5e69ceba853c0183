/*
 * Tracks which pointer drives a gesture so that the parent detector reads one finger's coordinates
 * across multi-touch events. Each event first updates the active pointer id, then converts that id
 * to an index for this event, and only then hands the event to the parent.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;

import touch.PointerUtils;

public abstract class MultiPointerGestureDetector
        extends AbstractGestureDetector
{
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context)
    {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = PointerUtils.getPointerIndex(event.getAction());
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId)
                {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                }
                break;
        }

        // findPointerIndex gives -1 when the id is absent from this event, and getActiveX and
        // getActiveY then fall back to the event's first pointer.
        activePointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

        try
        {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from the parent's pointer access is swallowed, and the
            // event still counts as consumed.
            return true;
        }
    }

    @Override
    float getActiveX(MotionEvent ev)
    {
        try
        {
            return ev.getX(activePointerIndex);
        } catch (Exception e)
        {
            return ev.getX();
        }
    }

    @Override
    float getActiveY(MotionEvent ev)
    {
        try
        {
            return ev.getY(activePointerIndex);
        } catch (Exception e)
        {
            return ev.getY();
        }
    }
}
