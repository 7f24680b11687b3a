/*
 * Turns a timestamp in seconds into a relative label, using the largest unit that stays under its
 * limit.
 */
package com.lanratro.selfies.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanratro.selfies.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Formats the time elapsed since a timestamp given in seconds as a short label.
 */
public class TimeSince {
    public static String get(Context context, Long createdAt) {
        Date currentDate = new Date();
        Date selfieDate = new Date();
        // Seconds are converted to milliseconds so the value compares with Date's clock.
        selfieDate.setTime(createdAt * 1000);

        long diffInMilliseconds = currentDate.getTime() - selfieDate.getTime();

        long minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMilliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMilliseconds);

        Resources res = context.getResources();

        // Under 60 seconds gives now, and so do future timestamps, whose difference is negative.
        // After that come minutes below 60, hours below 1440 minutes and days below 43200 minutes,
        // otherwise an empty string. Example: 150 minutes gives 150 / 60 = 2 hours, truncated by
        // integer division.
        if (seconds < 60) {
            return res.getString(R.string.now);
        } else if (minutes < 60) {
            return String.format(res.getString(R.string.minutes_short), (int) minutes);
        } else if (minutes < 1440) {
            return String.format(res.getString(R.string.hours_short), (int) Math.floor((minutes / 60)));
        } else if (minutes < 43200) {
            return String.format(res.getString(R.string.days_short), (int) Math.floor((minutes / 60 / 24)));
        } else {
            return "";
        }
    }
}
