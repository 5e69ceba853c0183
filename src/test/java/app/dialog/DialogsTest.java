/*
 * Clicks the buttons of the app's simple dialogs and checks what reaches their listener. Every
 * dialog reports into one recording DialogCallback, so each test asserts the exact order of
 * results and closes in the shared answers list, and cancel paths are checked by what they add or
 * leave out.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.TextView;

import callback.DialogCallback;
import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.TextItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Filled in call order; JUnit builds a new instance for each test method, so every test starts
     * with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    /** A screen that listens on onResult/onClose, as the settings screens do. */
    private final DialogCallback screen = new DialogCallback() {
        @Override
        public void onResult(String value) {
            answers.add("result:" + value);
        }

        @Override
        public void onClose() {
            answers.add("close");
        }
    };

    @Test
    public void messageDialogConfirmAndCancelReachAScreenListeningOnResultAndClose() {
        MessageDialog dialog = new MessageDialog(activity, "Title", "Message", true, screen);
        dialog.show();
        // Cancel is reported through onClose, and the dialog dismisses itself.
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        dialog = new MessageDialog(activity, "Title", "Message", true, screen);
        dialog.show();
        // Confirm on a message dialog carries no value, so onResult receives null.
        dialog.findViewById(R.id.bt_confirm).performClick();
        assertEquals("[close, result:null]", answers.toString());
    }

    @Test
    public void choiceDialogsReportTheChosenValue() {
        // These dialogs are never shown; the clicks rely on their views existing once constructed.
        ChoiceDialog choice = new ChoiceDialog(activity, "8 h", screen);
        RadioGroup options = choice.findViewById(R.id.radio_group);
        // The third option of the group, reported as 2 h even though the dialog opened on 8 h.
        options.getChildAt(2).performClick();
        choice.findViewById(R.id.bt_confirm).performClick();
        FrameRateDialog rate = new FrameRateDialog(activity, "5", screen);
        ((RadioGroup) rate.findViewById(R.id.single_option_group)).getChildAt(2).performClick();
        // The third single option of the frame-rate dialog reports 15.
        rate.findViewById(R.id.single_submit).performClick();
        TextChoiceDialog text = new TextChoiceDialog(activity, "Auto", screen);
        text.findViewById(R.id.dialog_matrix_six).performClick();
        text.findViewById(R.id.single_submit).performClick();
        // A starting value that matches none of the text choices still lets this click select
        // Manual.
        TextChoiceDialog unknown = new TextChoiceDialog(activity, "5", screen);
        unknown.findViewById(R.id.dialog_matrix_six).performClick();
        unknown.findViewById(R.id.single_submit).performClick();
        WeekdayDialog days = new WeekdayDialog(activity,
                new String[] {"false", "true", "false", "false", "false", "false", "false"}, screen);
        // The view with id 5 toggles the sixth day, so index 5 flips to true beside the preset
        // true at index 1, and all seven flags come back joined by commas.
        days.findViewById(5).performClick();
        days.findViewById(R.id.bt_confirm).performClick();
        assertEquals("[result:2 h, result:15, result:Manual, result:Manual, result:false,true,false,false,false,true,false]",
                answers.toString());
    }

    @Test
    public void timeRangeAcrossMidnightIsMarkedAndCancelSendsNothing() {
        // The end 06:00 lies before the start 22:00, so the submitted range gains the next-day
        // marker on a new line.
        TimeRangeDialog dialog = new TimeRangeDialog(activity, "22:00 ~ 06:00", screen);
        assertEquals("22:00", ((TextItem) dialog.findViewById(R.id.start_time_item)).getValue());
        dialog.findViewById(R.id.submit_btn).performClick();
        new TimeRangeDialog(activity, "08:00 ~ 09:30", screen).findViewById(R.id.submit_btn).performClick();
        // Closing adds nothing to the list: neither onResult nor onClose fires.
        new TimeRangeDialog(activity, "08:00 ~ 09:30", screen).findViewById(R.id.close_btn).performClick();
        assertEquals("[result:22:00 ~ 06:00\n ( next day ), result:08:00 ~ 09:30]", answers.toString());
    }

    @Test
    public void listChoiceDialogReportsCancelAsNullAndTheExtraButtonAsClose() {
        app.dialog2.ChoiceDialog dialog = new app.dialog2.ChoiceDialog(activity, "Title", "", true, screen);
        // btClose reports through onClose, while btCancel on the dialog built with false reports
        // onResult(null).
        dialog.findViewById(R.id.btClose).performClick();
        new app.dialog2.ChoiceDialog(activity, "Title", "", false, screen).findViewById(R.id.btCancel).performClick();
        assertEquals("[close, result:null]", answers.toString());
    }

    @Test
    public void optionDialogReportsTheOptionOrSkip() {
        app.ui.ChoiceDialog.ChoiceListener listener = new app.ui.ChoiceDialog.ChoiceListener() {
            @Override
            public void onOption(int choice) {
                answers.add("option:" + choice);
            }

            @Override
            public void onSkip() {
                answers.add("skip");
            }
        };
        // The second chooser button maps to option 1, so options count from 0.
        new app.ui.ChoiceDialog(activity, listener).findViewById(R.id.chooser2_button).performClick();
        new app.ui.ChoiceDialog(activity, listener).findViewById(R.id.skip_button).performClick();
        assertEquals("[option:1, skip]", answers.toString());
    }

    @Test
    public void textItemShowsAndReportsItsValue() {
        TextItem item = new TextItem(activity, null);
        item.setValue("12:30");
        assertEquals("12:30", ((TextView) item.findViewById(R.id.value)).getText().toString());
        assertEquals("12:30", item.getValue());
    }
}
