/*
 * Feeds hand-built MotionEvents to a detector from GestureDetectorFactory and checks the callbacks
 * it makes. Explicit pointer ids and coordinates let single-finger drags and two-finger pinches be
 * scripted step by step.
 */
package app.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Records drags with their offsets, flings, and scales as whether the first argument exceeds
     * 1.
     */
    private final GestureDetector detector = GestureDetectorFactory.create(RuntimeEnvironment.getApplication(), new GestureCallback() {
        public void onDrag(float dx, float dy) { calls.add("drag " + dx + " " + dy); }
        public void onFling(float startX, float startY, float vx, float vy) { calls.add("fling"); }
        public void onScale(float f, float x, float y) { calls.add("scale " + (f > 1)); }
    });

    /**
     * Each x, y pair becomes a finger pointer with ids 0, 1 and so on; an odd trailing value is
     * dropped. Down time is 0 and precision 1 on both axes.
     */
    private static MotionEvent event(long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragPastTheSlopIsReported() {
        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(10, MotionEvent.ACTION_MOVE, 101, 100));
        // The 1 px move above reported nothing; this one reports 100, 50, the offset from the down
        // point at 100, 100 rather than from the last move.
        detector.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 200, 150));
        assertTrue(detector.isDragging());
        assertEquals("[drag 100.0 50.0]", calls.toString());
    }

    @Test
    public void spreadingTwoFingersScalesUp() {
        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 300, 300));
        // POINTER_DOWN with pointer index 1 packed into the index bits, the form
        // PointerUtils.getPointerIndex unpacks.
        detector.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 400));
        for (int i = 1; i <= 5; i++)
            detector.onTouchEvent(event(10 + 20 * i, MotionEvent.ACTION_MOVE, 300 - 30 * i, 300 - 30 * i, 400 + 30 * i, 400 + 30 * i));
        assertTrue(detector.isScaling());
        assertTrue(calls.contains("scale true"));
    }
}
