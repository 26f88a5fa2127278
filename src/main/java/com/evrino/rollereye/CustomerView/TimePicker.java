package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.evrino.rollereye.R;

import java.util.Locale;

/**
 * Hour and minute wheels (24-hour clock) working on "HH:mm" strings, the form the schedule
 * stores its start time in. Not android.widget.TimePicker.
 */
public class TimePicker extends LinearLayout {

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private ResultHandler resultHandler;

    /**
     * Receives the chosen time as "HH:mm" (e.g. "07:05") after every change made on the wheels.
     */
    public interface ResultHandler {
        void handle(String time);
    }

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_time_picker, this, true);
        hourPicker = findViewById(R.id.view_time_picker_hour);
        minutePicker = findViewById(R.id.view_time_picker_minute);
        initPicker(hourPicker, 23);
        initPicker(minutePicker, 59);

        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (resultHandler != null) {
                    resultHandler.handle(getCurrentTime());
                }
            }
        };
        hourPicker.setOnValueChangedListener(changeListener);
        minutePicker.setOnValueChangedListener(changeListener);
    }

    private void initPicker(NumberPicker picker, int max) {
        // Two-digit labels through displayed values: a Formatter is not applied to the first
        // drawing of the wheel.
        String[] labels = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            labels[i] = String.format(Locale.US, "%02d", i);
        }
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(true);
    }

    public void setResultListener(ResultHandler handler) {
        this.resultHandler = handler;
    }

    /**
     * Moves the wheels to a time given as "HH:mm" (seconds after a second ':' are ignored). A null
     * or unreadable value leaves the wheels where they are. Does not call the ResultHandler.
     */
    public void setCurrentTime(String time) {
        if (time == null) {
            return;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return;
            }
            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
        } catch (NumberFormatException e) {
            // Leaves the wheels unchanged.
        }
    }

    /**
     * The time on the wheels as "HH:mm".
     */
    private String getCurrentTime() {
        return String.format(Locale.US, "%02d:%02d", hourPicker.getValue(), minutePicker.getValue());
    }
}
