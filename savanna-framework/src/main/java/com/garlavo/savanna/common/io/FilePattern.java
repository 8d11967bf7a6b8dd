package com.garlavo.savanna.common.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * A file path pattern, with '/' between folder names: <code>*</code> stands
 * for any characters within a name, <code>?</code> for one character and
 * <code>**</code> for any number of folders. It also filters the names of
 * {@link File#listFiles(FilenameFilter)}.
 */
public class FilePattern implements FilenameFilter
{
    private Pattern m_regex;

    public FilePattern(String pattern)
    {
        StringBuffer regex = new StringBuffer();
        for (int n = 0; n < pattern.length(); n++)
        {
            char c = pattern.charAt(n);
            if (pattern.startsWith("**/", n))
            {
                regex.append("(.*/)?");
                // Skips the rest of the token; the loop adds one more.
                n += 2;
            }
            else if (pattern.startsWith("**", n))
            {
                regex.append(".*");
                n++;
            }
            else if (c == '*')
                regex.append("[^/]*");
            else if (c == '?')
                regex.append("[^/]");
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        m_regex = Pattern.compile(regex.toString());
    }

    public boolean matches(String file)
    {
        // The whole path must match, not just a part of it.
        return m_regex.matcher(file).matches();
    }

    public boolean accept(File dir, String name)
    {
        return matches(name);
    }
}
