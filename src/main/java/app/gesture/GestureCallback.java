package app.gesture;

/**
 * Callbacks for drag, fling and scale gestures.
 */
public interface GestureCallback
{
    /**
     * dx and dy are pixel offsets since the last reported drag.
     */
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
