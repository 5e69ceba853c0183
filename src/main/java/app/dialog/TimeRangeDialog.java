/*
 * Parses the given range text into startMinutes and endMinutes and shows both times as HH:mm in
 * two TextItem rows. Tapping a row opens a 24-hour TimePickerDialog set to that row's shown time,
 * and its result updates the row and its minutes field. Confirm passes "start ~ end" to the
 * listener, adding a contrary note on a new line when the start is not before the end. Cancel
 * closes without calling the listener.
 */
package app.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.TextItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import callback.DialogCallback;

/**
 * Dialog for picking a start and an end time.
 *
 * <p>Both times are kept as the number of minutes since midnight
 * (e.g., 09:30 => 570).</p>
 */
public class TimeRangeDialog extends BaseDialog implements View.OnClickListener {
    private TextItem startItem;
    private TextItem endItem;
    private TextView cancelButton;
    private TextView confirmButton;
    private int startMinutes;
    private int endMinutes;
    /**
     * Parses the shown HH:mm values for the pickers and formats picked or current times with
     * two-digit fields.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public TimeRangeDialog(Context context, String timeRange, DialogCallback listener) {
        super(context, listener);
        setContentView(R.layout.custom_image_range);
        findViews();
        setListeners();
        setTimeRange(timeRange);
    }

    public void findViews() {
        cancelButton = (TextView) findViewById(R.id.close_btn);
        confirmButton = (TextView) findViewById(R.id.submit_btn);
        startItem = (TextItem) findViewById(R.id.start_time_item);
        endItem = (TextItem) findViewById(R.id.end_time_item);
    }

    public void setTimeRange(String timeRange) {
        startItem.setName(R.string.start_time);
        endItem.setName(R.string.end_time);
        // timeRange must not be null; it is expected as a start, "~", then an end that may be
        // followed by a space and more text.
        String[] times = timeRange.split("~");
        // Without exactly one "~", both items show the current time and startMinutes and
        // endMinutes hold it, so confirming without picking marks the range contrary.
        if (times.length == 2) { //time range exists
            String[] startTimeDigits = times[0].split(":");
            // Example: "22:00 ~ 06:00" gives 1320 here and 360 below. Each part needs hour:minute
            // digits; other text throws from parseInt or the array index, and this method does not
            // catch it.
            startMinutes = Integer.parseInt(startTimeDigits[0].trim()) * 60 + Integer.parseInt(startTimeDigits[1].trim());
            // Only the text before the first space counts as the end time, so a string built by
            // confirm reads back: "06:00\n ( ... )" yields "06:00\n", which the trims reduce to
            // 06:00.
            String[] endTimeDigits = times[1].trim().split(" ")[0].split(":");
            endMinutes = Integer.parseInt(endTimeDigits[0].trim()) * 60 + Integer.parseInt(endTimeDigits[1].trim());

            startItem.setValue(times[0].trim());
            endItem.setValue(times[1].trim().split(" ")[0].trim());
        } else { //no valid time range, use current time.
            try {
                // Passing the time through parse and format pads both fields, e.g. hour 7 and
                // minute 4 show as 07:04.
                Date date = timeFormat.parse(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE));
                startMinutes = date.getHours() * 60 + date.getMinutes();
                endMinutes = startMinutes;
                startItem.setValue(timeFormat.format(date));
                endItem.setValue(timeFormat.format(date));
            } catch (ParseException err1) {
                err1.printStackTrace();
            }
        }
    }

    public void setListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        startItem.setOnClickListener(this);
        endItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Catches ParseException from parsing the row values that set the pickers' starting time.
        try {
            switch (v.getId()) {
                case R.id.close_btn:
                    close();
                    break;
                case R.id.submit_btn:
                    String displayTime;
                    // Equal times count as contrary as well; e.g. 22:00 to 06:00 gives 1320 >= 360
                    // and appends the note.
                    if (startMinutes >= endMinutes) {
                        displayTime = endItem.getValue() + "\n ( " + getContext().getString(R.string.contrary) + " )";
                    } else {
                        displayTime = endItem.getValue();
                    }
                    // listener is used without a null check, so a callback is required.
                    listener.onConfirm(startItem.getValue() + " ~ " + displayTime);
                    close();
                    break;
                case R.id.start_time_item:
                    new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            try {
                                // Only the minutes and the row change here; the contrary check
                                // waits for confirm.
                                startMinutes = hour * 60 + minute;
                                Date date = timeFormat.parse(hour + ":" + minute);
                                startItem.setValue(timeFormat.format(date));
                            } catch (ParseException err1) {
                                err1.printStackTrace();
                            }
                        }
                    }, timeFormat.parse(startItem.getValue()).getHours(), timeFormat.parse(startItem.getValue()).getMinutes(), true).show();
                    break;
                case R.id.end_time_item:
                    new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            try {
                                endMinutes = hour * 60 + minute;
                                Date date = timeFormat.parse(hour + ":" + minute);
                                endItem.setValue(timeFormat.format(date));
                            } catch (ParseException err1) {
                                err1.printStackTrace();
                            }
                        }
                    }, timeFormat.parse(endItem.getValue()).getHours(), timeFormat.parse(endItem.getValue()).getMinutes(), true).show();
                    break;
            }
        } catch (ParseException err1) {
            err1.printStackTrace();
        }
    }
}
