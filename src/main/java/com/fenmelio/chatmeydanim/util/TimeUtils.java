package com.fenmelio.chatmeydanim.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

    /** The form DatePickerFragment reports, e.g. "05-09-1990" for 5 September 1990. */
    public static final String CM_DATE_FORMAT = "dd-MM-yyyy";

    /**
     * A day-month-year date (local midnight) as a timestamp in seconds, as the CM API keeps
     * birthdays; null for text in another form.
     */
    public static Long convertCMDateToTimeStamp(String date) {
        try {
            return new SimpleDateFormat(CM_DATE_FORMAT, Locale.ENGLISH).parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }
}
