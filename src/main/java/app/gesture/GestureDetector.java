/*
 * Contract for feeding touch events and reading drag and scale state.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureDetector
{
    void setListener(GestureCallback listener);

    boolean onTouchEvent(MotionEvent event);

    boolean isScaling();

    boolean isDragging();
}
