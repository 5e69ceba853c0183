package touch;

import android.view.MotionEvent;

public abstract class PointerUtils
{
    /**
     * Index of the pointer that a POINTER_DOWN or POINTER_UP action refers to.
     */
    public static int getPointerIndex(int action)
    {
        // Example: action 0x0105 masks to 0x0100 and shifts to index 1.
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
