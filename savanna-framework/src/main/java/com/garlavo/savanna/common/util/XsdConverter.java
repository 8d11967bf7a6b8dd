/*
 * Converts between XSD date and time strings and java.util.Date in both directions. isConvertable
 * accepts only String to Date or Date to String; valueOf first rewrites a string (offset colon
 * dropped, T made a space, fraction padded or cut to three digits) so that one of two patterns can
 * parse it, and writes dates back with a colon in the offset.
 */
package com.garlavo.savanna.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XsdConverter extends Converter
{
    public static final SimpleDateFormat DATETIME     = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final SimpleDateFormat DATETIMEZ    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    /**
     * Position 19 holds the fraction dot; without a fraction, the offset starts there.
     */
    public static final int DATETIME_DOT_INDEX = "yyyy-MM-dd HH:mm:ss.SSS".indexOf('.');
    /** {@inheritDoc} */
    public boolean isConvertable(Object value, Class type)
    {
        return Date.class.isAssignableFrom(type) && String.class.isInstance(value)
        ||
        String.class.equals(type) && Date.class.isInstance(value);
    }

    /** {@inheritDoc} */
    public Object valueOf(Object value, Class type)
    {
        if(value instanceof String)
        {
            String s = (String)value;
            // an offset written +hh:mm (the XSD form) is read as +hhmm
            if(s.length()>6 && s.charAt(s.length()-3)==':' && (s.charAt(s.length()-6)=='+' || s.charAt(s.length()-6)=='-')) s = s.substring(0, s.length()-3) + s.substring(s.length()-2);
            // without a time part the string is parsed as a plain date, dropping any zone suffix
            if(s.indexOf('T', 1)<0)
            {
                int trimFrom = -1;
                if(s.endsWith("Z"))
                {
                    trimFrom = s.length()-1;
                }
                else
                {
                    // A +hhmm or -hhmm suffix has its sign five characters from the end, so
                    // 2020-01-02+0100 is trimmed to 2020-01-02.
                    char c = s.charAt(s.length()-5);
                    if(c=='+' || c=='-') trimFrom = s.length()-5;
                }

                if(trimFrom>0) s = s.substring(0, trimFrom);
                return SqlUtil.parseSqlDate(s);
            }
            else
            {
                s = s.replace('T', ' ');
                SimpleDateFormat fmt = null;
                if(s.endsWith("Z"))
                {
                    // The Z pattern reads only numeric offsets, so Z becomes +0000.
                    s = s.substring(0, s.length()-1) + "+0000";
                    fmt = DATETIMEZ;
                }
                else
                {
                    char c = s.charAt(s.length()-5);
                    if(c=='+' || c=='-') fmt = DATETIMEZ;
                }

                if(fmt==null)
                {
                    if(s.length()<=DATETIME_DOT_INDEX)
                    {
                        // 2020-01-02 10:20:30 is 19 characters long and becomes 2020-01-02
                        // 10:20:30.000.
                        s = s + ".000";
                    }

                    fmt = DATETIME;
                }
                else
                {
                    if(s.length()>DATETIME_DOT_INDEX && s.charAt(DATETIME_DOT_INDEX)!='.')
                    {
                        // 2020-01-02 10:20:30+0100 becomes 2020-01-02 10:20:30.000+0100, since the
                        // pattern expects milliseconds.
                        s = s.substring(0,DATETIME_DOT_INDEX)+".000"+s.substring(DATETIME_DOT_INDEX);
                    }
                }
                // the fraction of a second as three digits (milliseconds)
                int end = DATETIME_DOT_INDEX+1;
                while(end<s.length() && Character.isDigit(s.charAt(end))) end++;
                // Pads or cuts the digits after the dot to three, so .5 gives .500 and .123456
                // gives .123.
                if(s.length()>DATETIME_DOT_INDEX && s.charAt(DATETIME_DOT_INDEX)=='.') s = s.substring(0,DATETIME_DOT_INDEX+1)+(s.substring(DATETIME_DOT_INDEX+1,end)+"000").substring(0,3)+s.substring(end);

                try
        		{
                    // A fresh SimpleDateFormat is built for each call because instances of that
                    // class are not thread-safe and the shared ones are static.
                    return new SimpleDateFormat(fmt.toPattern()).parse(s);
        		}
        		catch(ParseException e)
        		{
        			throw new NestedRuntimeException(e);
        		}
            }
        }
        else
        {
            // 2020-01-02 10:20:30.000+0100 (default time zone) becomes
            // 2020-01-02T10:20:30.000+01:00.
            String s = new SimpleDateFormat(DATETIMEZ.toPattern()).format((Date)value).replace(' ','T');
            // the offset written +hh:mm, the XSD form
            return s.substring(0, s.length()-2) + ":" + s.substring(s.length()-2);
        }
    }
}
