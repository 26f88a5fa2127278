package com.evrino.rollereye.Utils;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Days of the week a schedule repeats on, kept as a bit set.
 * <p>
 * Day index 0 is Sunday and 6 is Saturday (bit i = day i), the order of the app's repeat string
 * "Sun,Mon,Tue,Wed,Thu,Fri,Sat" (e.g. "1,0,0,0,0,0,1" = Sunday and Saturday).
 */
public class DaysOfWeek {

    private static final int ALL_DAYS = 0x7F;

    private int mDays;

    public DaysOfWeek(int days) {
        mDays = days & ALL_DAYS;
    }

    /**
     * Sets or clears day (0 Sunday .. 6 Saturday). Other indexes are ignored.
     */
    public void set(int day, boolean set) {
        if (day < 0 || day > 6) {
            return;
        }
        if (set) {
            mDays |= (1 << day);
        } else {
            mDays &= ~(1 << day);
        }
    }

    /**
     * Text for the chosen days: "Every day" for all seven, the full day name for a single day,
     * otherwise the short names joined with ", " from Sunday on (e.g. "Sun, Sat"). With no day set
     * it is "Never" when showNever is true, otherwise "". Day names follow the locale of the context's resources.
     */
    public String toString(Context context, boolean showNever) {
        if (mDays == 0) {
            return showNever ? "Never" : "";
        }
        if (mDays == ALL_DAYS) {
            return "Every day";
        }

        int dayCount = 0;
        int days = mDays;
        while (days > 0) {
            if ((days & 1) == 1) {
                dayCount++;
            }
            days >>= 1;
        }

        // getWeekdays()/getShortWeekdays() hold Sunday at index 1 (Calendar.SUNDAY) to Saturday at 7.
        Locale locale = Locale.getDefault();
        if (context != null && !context.getResources().getConfiguration().getLocales().isEmpty()) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] dayList = (dayCount > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();

        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((mDays & (1 << i)) != 0) {
                ret.append(dayList[i + 1]);
                dayCount--;
                if (dayCount > 0) {
                    ret.append(", ");
                }
            }
        }
        return ret.toString();
    }
}
