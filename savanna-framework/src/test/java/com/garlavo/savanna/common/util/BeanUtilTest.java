/*
 * Checks BeanUtil conversions by copying values between a map of strings, a typed bean and a bean
 * of string properties, and by converting single values under a given locale. The second test runs
 * the same text-to-date conversion many times in two threads at once. Each thread uses different
 * text, and any assertion failure is kept for the main thread to report after both threads have
 * ended.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class BeanUtilTest
{
    /**
     * Target bean with one property of each kind being converted: a primitive int and double, a
     * Date, a raw List and a boxed array.
     */
    public static class Person
    {
        private String    m_name;
        private int       m_age;
        private double    m_weight;
        private Date      m_born;
        private List      m_tags;
        private Integer[] m_scores;

        public String getName() { return m_name; }
        public void setName(String name) { m_name = name; }
        public int getAge() { return m_age; }
        public void setAge(int age) { m_age = age; }
        public double getWeight() { return m_weight; }
        public void setWeight(double weight) { m_weight = weight; }
        public Date getBorn() { return m_born; }
        public void setBorn(Date born) { m_born = born; }
        public List getTags() { return m_tags; }
        public void setTags(List tags) { m_tags = tags; }
        public Integer[] getScores() { return m_scores; }
        public void setScores(Integer[] scores) { m_scores = scores; }
    }

    /**
     * Has the same property names as Person but holds them only as strings, so copying a Person
     * into it must turn numbers and dates into text.
     */
    public static class Text
    {
        private String m_age, m_born;

        public String getAge() { return m_age; }
        public void setAge(String age) { m_age = age; }
        public String getBorn() { return m_born; }
        public void setBorn(String born) { m_born = born; }
    }

    @Test
    public void copiesBeansAndMapsConvertingValues()
    {
        Map from = new HashMap();
        from.put("name", "Ann");
        from.put("age", "42");
        // Under Locale.GERMANY the dot groups thousands and the comma marks decimals, so "1.234,5"
        // must become 1234.5.
        from.put("weight", "1.234,5");
        from.put("born", "1980-05-06");
        // A String array must arrive as a List, and the single string "7" must arrive as a
        // one-element Integer array.
        from.put("tags", new String[] {"x", "y"});
        from.put("scores", "7");
        Person p = (Person) BeanUtil.copy(from, new Person(), Locale.GERMANY);
        assertEquals(42, p.getAge());
        assertEquals(1234.5, p.getWeight(), 0);
        assertEquals(DateTimeUtil.parseDate("1980-05-06", "yyyy-MM-dd"), p.getBorn());
        assertEquals(Arrays.asList("x", "y"), p.getTags());
        assertArrayEquals(new Integer[] {7}, p.getScores());

        // Copying a bean into a map, here with a null locale, keys each value by its property
        // name.
        Map to = BeanUtil.copy(p, new HashMap(), null);
        assertEquals("Ann", to.get("name"));
        // Without a locale the int is expected back as its decimal text, and the date as
        // yyyy-MM-dd with no time part.
        Text text = (Text) BeanUtil.copy(p, new Text());
        assertEquals("42", text.getAge());
        assertEquals("1980-05-06", text.getBorn());

        // Under Locale.US the two-digit year 99 is read as 1999, and the time part is kept.
        assertEquals(DateTimeUtil.parseDate("1999-12-31 10:11:12", "yyyy-MM-dd HH:mm:ss"), BeanUtil.valueOf("12/31/99 10:11:12", Date.class, Locale.US));
        assertEquals("12/31/1999", BeanUtil.valueOf(DateTimeUtil.parseDate("1999-12-31", "yyyy-MM-dd"), String.class, Locale.US));
        // Conversion also works element by element, from a String array into a primitive double
        // array.
        assertArrayEquals(new double[] {1234.5}, (double[]) BeanUtil.valueOf(new String[] {"1.234,5"}, double[].class, Locale.GERMANY), 0);
    }

    /** date strings with a time part, converted by two threads at once */
    @Test
    public void convertsDatesInTwoThreads() throws Exception
    {
        // A single slot, written by whichever thread fails; the joins below make that write
        // visible to the main thread.
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++)
        {
            final String text = t == 0 ? "12/31/99 10:11:12" : "01/02/03 04:05:06";
            // Computed on the main thread before any thread starts, so each thread compares
            // against a value made without contention.
            final Object expected = BeanUtil.valueOf(text, Date.class, Locale.US);
            threads[t] = new Thread()
            {
                public void run()
                {
                    try
                    {
                        for (int n = 0; n < 2000; n++)
                            assertEquals(expected, BeanUtil.valueOf(text, Date.class, Locale.US));
                    }
                    catch (Throwable th)
                    {
                        failure[0] = th;
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        assertNull(String.valueOf(failure[0]), failure[0]);
    }
}
