/*
 * Lets the user trim the current clip with a two-thumb range bar measured in frames, and shows a
 * strip of ten thumbnails for the clip. Moving a thumb updates the time labels and stores its
 * distance from the matching end in VideoProjectManager as a leading or trailing trim; the two are
 * swapped under reverse playback. Refresh notifications are throttled to one per 500 ms during a
 * drag. The buttons of the two trim controls nudge a thumb by one step. Tapping the duration
 * label, after confirmation, clears the edits and resets the range to the full clip.
 */
package app.ui;

import com.zaldarix.bve.R;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldarix.helper.layout.RangeBar;
import com.zaldarix.helper.layout.TrimRangeControl;

import fragment.BaseFragment;

import java.text.DecimalFormat;

import callback.DialogCallback;
import app.dialog.MessageDialog;
import app.media.Project;
import app.media.VideoProjectManager;
import player.ThumbnailStrip;

public class TrimFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = "l";

    private int page;
    private TextView startLabel;
    private TextView endLabel;
    private TextView durationLabel;
    private RangeBar rangeBar;
    private TrimRangeControl startTrim;
    private TrimRangeControl endTrim;
    private LinearLayout thumbContainer;
    private ThumbnailStrip thumbStrip;
    /**
     * Timestamps in ms, shared by the three drag callbacks to throttle notifyTrimChanged; both
     * return to 0 when a drag ends.
     */
    long dragStartTime = 0;
    long dragEndTime = 0;

    /**
     * Must run before setupListeners and setupRangeBar, which use these views.
     */
    private void findViews(View root) {
        startLabel = (TextView) root.findViewById(R.id.startLabel);
        endLabel = (TextView) root.findViewById(R.id.endLabel);
        durationLabel = (TextView) root.findViewById(R.id.durationLabel);
        rangeBar = (RangeBar) root.findViewById(R.id.rangeBar);
    }

    /**
     * The pattern "00.00" pads to two whole digits and keeps two decimals, so 1.5 gives 01.50.
     */
    private String formatTime(String pattern, float time) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(time);
    }

    /**
     * Configures the bar, restores any saved trims onto the thumbs, fills the labels and installs
     * the drag listener.
     */
    private void setupRangeBar(int step, int apart, int start, int end) {
        rangeBar.setStep(step);
        rangeBar.setMinValue(start, true, true);
        rangeBar.setMaxValue(end, true, true);
        rangeBar.setStepsThumbsApart(apart);

        float frameRate =(float) VideoProjectManager.getInstance().getFrameRate();
        // Skipped when both trims are 0, leaving the thumbs as the bar placed them.
        if (VideoProjectManager.getInstance().getTrailingTrim() != 0 || VideoProjectManager.getInstance().getLeadingTrim() != 0) {
            // Saved trims are offsets from the ends: thumb 0 sits the trailing trim above thumb
            // 1's minimum, and thumb 1 sits the leading trim below its maximum. Example: maximum
            // 300, trailing 30 and leading 60 put the thumbs at minimum plus 30 and at 240.
            int leadingTrim = rangeBar.getThumb(1).getMinimum();
            leadingTrim = leadingTrim + VideoProjectManager.getInstance().getTrailingTrim();
            rangeBar.getThumb(0).setValue(leadingTrim);
            int trailingTrim = rangeBar.getThumb(1).getMaximum();
            trailingTrim = trailingTrim - VideoProjectManager.getInstance().getLeadingTrim();
            rangeBar.getThumb(1).setValue(trailingTrim);
        }
        // Labels show the thumb value divided by the frame rate and the clip speed. Example: value
        // 60, frame rate 30, speed 2 gives 01.00.
        String left = formatTime("00.00", rangeBar.getThumb(0).getValue() / frameRate / VideoProjectManager.getInstance().project.getClipSpeed(0));
        String right = formatTime("00.00", rangeBar.getThumb(1).getValue() / frameRate / VideoProjectManager.getInstance().project.getClipSpeed(0));
        startLabel.setText(left);
        endLabel.setText(right);

        rangeBar.setOnThumbValueChangeListener(new RangeBar.OnThumbValueChangeListener() {

            // Thumb 0 stores its value minus its minimum, and thumb 1 stores its maximum minus its
            // value. These are the trailing and leading trims, or the other way round under
            // reverse playback. When done is set, moving thumb 0 unmutes audio and moving thumb 1
            // mutes it.
            public void onValueChanged(RangeBar rangeBar, RangeBar.Thumb thumb, int thumbIndex, int value, boolean done){
                // Seconds, as in setupRangeBar: the frame value over the frame rate.
                float frameRate = (float) VideoProjectManager.getInstance().getFrameRate();
                float seconds = value / frameRate;
                String x = formatTime("00.00", seconds / VideoProjectManager.getInstance().project.getClipSpeed(0));
                if (thumbIndex == 0) {
                    startLabel.setText(String.valueOf(x));
                    int trailingTrim = value - thumb.getMinimum();

                    if (VideoProjectManager.getInstance().isReversePlayback()) {
                        VideoProjectManager.getInstance().setLeadingTrim(trailingTrim);
                    } else {
                        VideoProjectManager.getInstance().setTrailingTrim(trailingTrim);
                    }
                    if (done) {
                        VideoProjectManager.getInstance().setAudioMuted(false);
                    }
                } else {
                    endLabel.setText(String.valueOf(x));

                    int leadingTrim = thumb.getMaximum() - value;
                    if (VideoProjectManager.getInstance().isReversePlayback()) {
                        VideoProjectManager.getInstance().setTrailingTrim(leadingTrim);
                    } else {
                        VideoProjectManager.getInstance().setLeadingTrim(leadingTrim);
                    }
                    if (done) {
                        VideoProjectManager.getInstance().setAudioMuted(true);
                    }
                }

                // refresh at most every 500 ms while dragging
                dragEndTime = System.currentTimeMillis();
                // Example: a drag starts at t. A change at t+200 ms returns early, while one at
                // t+600 ms notifies and restarts the window at t+600.
                if((dragEndTime - dragStartTime) < 500)
                    return;

                dragStartTime = System.currentTimeMillis();

                VideoProjectManager.getInstance().notifyTrimChanged();
            }

            @Override
            public void onStopTrackingTouch(RangeBar rangeBar, RangeBar.Thumb thumb, int thumbIndex) {
                // If the last change fell inside the window it was not sent, so one notify on
                // release applies the final position. A touch with no value change also notifies,
                // since dragEndTime is still 0 and the difference is negative.
                if((dragEndTime - dragStartTime) < 500)
                    VideoProjectManager.getInstance().notifyTrimChanged();

                dragStartTime = dragEndTime = 0;
            }

            @Override
            public void onStartTrackingTouch(RangeBar rangeBar, RangeBar.Thumb thumb, int thumbIndex) {
                dragStartTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Empties the container and creates the strip only once; the field keeps the strip across
     * onDestroyView and onCreateView.
     */
    private void setupThumbnails() {
        thumbContainer.removeAllViewsInLayout();
        if (thumbStrip == null) {
            thumbStrip = new ThumbnailStrip(getContext());
        }
    }

    /**
     * The left and right buttons of each control move a thumb one step down or up. The start
     * control works on thumb 0 and unmutes audio; the end control works on thumb 1 and mutes it,
     * matching the drag listener.
     */
    private void setupTrimControls(View root) {
        startTrim = (TrimRangeControl) root.findViewById(R.id.start_trim);
        startTrim.setArrowIcon(R.drawable.ic_start_cut);
        startTrim.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RangeBar.Thumb left = rangeBar.getThumb(0);
                int step = rangeBar.getStep();
                int newValue = left.getValue() - step;
                left.setValue(newValue);
                VideoProjectManager.getInstance().setAudioMuted(false);
            }
        });

        // right
        startTrim.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RangeBar.Thumb left = rangeBar.getThumb(0);
                int step = rangeBar.getStep();
                int newValue = left.getValue() + step;
                left.setValue(newValue);
                VideoProjectManager.getInstance().setAudioMuted(false);
            }
        });

        endTrim = (TrimRangeControl) root.findViewById(R.id.end_trim);
        endTrim.setArrowIcon(R.drawable.ic_end_cut);
        endTrim.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RangeBar.Thumb right = rangeBar.getThumb(1);
                int step = rangeBar.getStep();
                int newValue = right.getValue() - step;
                right.setValue(newValue);
                VideoProjectManager.getInstance().setAudioMuted(true);
            }
        });

        endTrim.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int step = rangeBar.getStep();
                RangeBar.Thumb right = rangeBar.getThumb(1);
                int newValue = right.getValue() + step;
                right.setValue(newValue);
                VideoProjectManager.getInstance().setAudioMuted(true);
            }
        });
    }

    public static TrimFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        TrimFragment fragment = new TrimFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupListeners() {
        durationLabel.setOnClickListener(this);
    }

    /**
     * Clears the project's edits and reloads the thumbnail strip for the current clip; the caller
     * resets the range bar itself.
     */
    public void reloadTrim() {
        VideoProjectManager.getInstance().clearEdits();

        updateTrimInfo();
    }

    /**
     * Adds the strip's first ten thumbnail views to the container, so thumbViews needs at least
     * ten entries. It does nothing before the strip exists. The method is synchronized on the
     * fragment, together with updateTrimInfo.
     */
    public synchronized void addThumbnails() {
        if (thumbStrip != null) {
            for (int i = 0; i < 10; i++) {
                ImageView imageView = (ImageView) thumbStrip.thumbViews.get(i);
                thumbContainer.addView(imageView);
            }
        }
    }

    /**
     * Moves thumb 1 to its maximum and thumb 0 to 0.
     */
    public void resetRange() {
        RangeBar.Thumb right = rangeBar.getThumb(1);
        right.setValue(right.getMaximum());

        RangeBar.Thumb left = rangeBar.getThumb(0);
        left.setValue(0);
    }

    public synchronized void updateTrimInfo() {
        Project clip = VideoProjectManager.getInstance().getCurrentClip();

        clip.getSegments().size();

        // A reversed clip reads frames from its reverse file and ends at its reversed end time;
        // the start time is used as is.
        String path = clip.getPath();
        if (clip.reversed) {
            path = clip.getReverseFilePath();
        }

        long startTime = clip.getStartTime();
        long endTime = clip.getEndTime();

        if (clip.reversed) {
            endTime = clip.getReversedEndTime();
        }

        // Relies on thumbStrip having been created in onCreateView.
        thumbStrip.load(path, startTime, endTime);
        thumbStrip.clear();
        thumbStrip.update();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page index from the arguments set in newInstance.
        page = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trim, container, false);

        // Found before setupThumbnails, which empties it, and before addThumbnails, which fills
        // it.
        thumbContainer = (LinearLayout) root.findViewById(R.id.thumbContainer);

        findViews(root);
        setupListeners();
        setupThumbnails();
        // The frame count of the current clip is the upper bound, so thumb values are frame
        // numbers.
        int max = VideoProjectManager.getInstance().getFrameCount();
        // The range runs from 0 to getFrameCount() in steps of 1, with the thumbs at least one
        // step apart.
        setupRangeBar(1, 1, 0, max);
        setupTrimControls(root);
        addThumbnails();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        thumbContainer.removeAllViewsInLayout();
        // The strip is cleared but kept, so the next onCreateView reuses it with an empty
        // container.
        thumbStrip.clear();
    }

    /**
     * Only the duration label is handled. It opens a confirmation dialog; confirming clears the
     * edits, resets the bar to 0 through the frame count, unmutes audio and notifies. Cancel does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == durationLabel) {
            String msg;
            Resources res = getResources();

            String title = res.getString(R.string.reload_video);
            msg = res.getString(R.string.reload_video_msg);

            MessageDialog dialog = new MessageDialog(getActivity(), title, msg, true, new DialogCallback() {
                @Override
                public void onConfirm(String message) {
                    reloadTrim();

                    // Read after reloadTrim has cleared the edits.
                    int max = VideoProjectManager.getInstance().getFrameCount();

                    setRangeValues(0, max);

                    VideoProjectManager.getInstance().setAudioMuted(false);

                    VideoProjectManager.getInstance().notifyTrimChanged();
                }

                @Override
                public void onCancel() {

                }
            });

            dialog.show();
        }
    }

    /**
     * Sets the maximum before the minimum, passing the same two flags as setupRangeBar.
     */
    public void setRangeValues(int min, int max) {

        rangeBar.setMaxValue(max, true, true);
        rangeBar.setMinValue(min, true, true);
    }
}
