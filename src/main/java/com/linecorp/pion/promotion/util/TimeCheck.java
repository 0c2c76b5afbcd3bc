/*
 * Decides whether something may be shown again, given a millisecond epoch timestamp string of its
 * last showing. The constructor stores the timestamp, one of the setType methods computes the
 * answer from the current clock, and isExposable returns it. The answer is false until a setType
 * method has been called.
 */
package com.linecorp.pion.promotion.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeCheck {
    private static final String TAG = "PION_imeCheck";

    String mTimestamp;
    boolean mIsExposable;

    public TimeCheck(String timestamp) {
        mTimestamp = timestamp;
    }

    public TimeCheck setTypeOnDay() {
        setType(Type.OnDay);
        return this;
    }

    public TimeCheck setTypeHour(int hour) {
        setType(Type.Hour, hour);
        return this;
    }

    public TimeCheck setType(Type type) {
        if (!Type.OnDay.equals(type)) {
            Log.e(TAG, "type is wrong. please put Type.OnDay");
        }

        Calendar calendar_now = new GregorianCalendar();
        Calendar calendar_before = new GregorianCalendar();

        // Parsing throws NumberFormatException for a null or non-numeric timestamp, and the
        // exception propagates to the caller.
        Long timestampLong = Long.parseLong(mTimestamp);
        Date date = new Date();
        date.setTime(timestampLong);
        calendar_before.setTime(date);

        // A later year counts as exposable; within the same year, only a later day-of-year does,
        // so a timestamp from earlier today gives false.
        if (calendar_now.get(Calendar.YEAR) > calendar_before.get(Calendar.YEAR)) {
            mIsExposable = true;
        } else {
            if (calendar_now.get(Calendar.DAY_OF_YEAR) > calendar_before.get(Calendar.DAY_OF_YEAR)) {
                mIsExposable = true;
            } else mIsExposable = false;
        }

        return this;
    }

    public TimeCheck setType(Type type, int hour) {
        if (!Type.Hour.equals(type)) {
            Log.e(TAG, "type is wrong. please put Type.Hour");
        }

        Calendar calendar_now = new GregorianCalendar();
        Calendar calendar_before = new GregorianCalendar();

        Long timestampLong = Long.parseLong(mTimestamp);
        Date date = new Date();
        date.setTime(timestampLong);
        calendar_before.setTime(date);
        // With hour 3 and a timestamp at 10:00, the result becomes true only after 13:00 local
        // time.
        calendar_before.add(Calendar.HOUR, hour);

        mIsExposable = calendar_now.after(calendar_before);

        return this;
    }

    public boolean isExposable() {
        return mIsExposable;
    }

    public enum Type
    {
        OnDay,
        Hour,
    }

}
