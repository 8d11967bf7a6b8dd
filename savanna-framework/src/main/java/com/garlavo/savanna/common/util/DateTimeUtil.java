package com.garlavo.savanna.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helpers.
 */
public class DateTimeUtil
{
    /**
     * Longer patterns come first: parse(String) stops at the end of a match and ignores the rest,
     * so "yyyy-MM-dd" first would drop the time.
     */
    private static final String[] CAL_DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

    private DateTimeUtil()
    {
    }

    /**
     * @return the date in the text, in the format of {@link SimpleDateFormat};
     *         null when it does not parse
     */
    public static Date parseDate(String text, String format)
    {
        if (text == null)
            return null;
        try
        {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. It is lenient,
            // so out-of-range fields roll over (month 13 is January of the next year).
            return new SimpleDateFormat(format).parse(text.trim());
        }
        catch (ParseException ex)
        {
            return null;
        }
    }

    /**
     * @return the ISO 8601 calendar date in the text (<code>yyyy-MM-dd</code>
     *         or <code>yyyyMMdd</code>, maybe with a time
     *         <code>HH:mm:ss</code>); null when it is not one
     */
    public static Date parseDateCalDate(String text)
    {
        for (int n = 0; n < CAL_DATE_FORMATS.length; n++)
        {
            Date date = parseDate(text, CAL_DATE_FORMATS[n]);
            if (date != null)
                return date;
        }
        return null;
    }

    public static String formatDate(Date date, String format)
    {
        return date == null ? null : new SimpleDateFormat(format).format(date);
    }

    public static int compare(Date date1, Date date2)
    {
        // Neither date may be null.
        return date1.compareTo(date2);
    }

    public static Date dateAddDays(Date date, int days)
    {
        return add(date, Calendar.DATE, days);
    }

    public static Date dateAddSeconds(Date date, int seconds)
    {
        return add(date, Calendar.SECOND, seconds);
    }

    /**
     * @return true when the date has no time part (it is at midnight)
     */
    public static boolean isDate(Date date)
    {
        // Midnight is judged in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0
            && cal.get(Calendar.MILLISECOND) == 0;
    }

    private static Date add(Date date, int field, int amount)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add carries into larger fields: one day after the last of a month is the first
        // of the next.
        cal.add(field, amount);
        return cal.getTime();
    }
}
