/*
 * Stand-in for the picker view library's time picker (com.bigkoo.pickerview, not served here): a
 * DatePickerDialog on the builder's date, within its range, that hands the picked day to the
 * listener.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private final DatePickerDialog dialog;

    /**
     * The library shows its own wheel picker; this stub uses the platform DatePickerDialog, so
     * only a year, month and day can be picked.
     */
    public TimePickerView(final TimePickerBuilder builder) {
        Calendar date = builder.date != null ? builder.date : Calendar.getInstance();
        dialog = new DatePickerDialog(builder.context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, dayOfMonth);
                builder.listener.onTimeSelect(picked.getTime(), view);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (builder.startDate != null) {
            dialog.getDatePicker().setMinDate(builder.startDate.getTimeInMillis());
        }
        if (builder.endDate != null) {
            dialog.getDatePicker().setMaxDate(builder.endDate.getTimeInMillis());
        }
        if (builder.submitText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, builder.submitText, dialog);
        }
        if (builder.cancelText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, builder.cancelText, dialog);
        }
    }

    public void show() {
        dialog.show();
    }
}
