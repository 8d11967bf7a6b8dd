package com.garlavo.savanna.common.util;

import java.util.Date;

/**
 * The clock the framework reads the current time from.
 */
public class Clock
{
    private Clock()
    {
    }

    /**
     * Returns a new Date on every call, so a caller may change it without affecting others.
     */
    public static Date now()
    {
        return new Date();
    }
}
