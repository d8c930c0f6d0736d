package com.fenmelio.chatmeydanim.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.fenmelio.chatmeydanim.listener.DateCallBack;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker whose host activity, a DateCallBack, gets the picked date as day-month-year text
 * (TimeUtils.CM_DATE_FORMAT), e.g. "05-09-1990".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts 18 years back, the youngest age registration accepts.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month counts from 0.
        ((DateCallBack) getActivity()).setDate(String.format(Locale.ENGLISH, "%02d-%02d-%d", dayOfMonth, month + 1, year));
    }
}
