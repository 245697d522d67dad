/*
 * Helpers that turn calendar numbers into month and weekday names, each built from a new
 * DateFormatSymbols for the default locale on every call.
 */
package com.nortator.shuidilist.activity.punchin;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month and weekday labels for the date on the punch-in card, in the default locale.
 */
class PunchinDateFormatter {

    /**
     * month is Calendar.MONTH (0 = January).
     */
    static String formatMonth(int month) {
        return new DateFormatSymbols(Locale.getDefault()).getMonths()[month];
    }

    /**
     * The weekday of the given day of the current month.
     */
    static String formatDay(int day) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // getWeekdays is indexed by DAY_OF_WEEK (1 is Sunday), so no shift is needed; a day past
        // the month's end rolls into the next month on a lenient Calendar.
        return new DateFormatSymbols(Locale.getDefault()).getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
    }
}
