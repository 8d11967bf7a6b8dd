package com.garlavo.savanna.common.util;

/**
 * Builds IP patterns from their texts.
 */
public class IPPatterns
{
    /**
     * One {@link WildcardPattern} (<code>*</code> and <code>?</code>, e.g.
     * <code>192.168.1.*</code>) for each text; none for null.
     */
    public static IPPattern[] getIPPatterns(String[] patterns)
    {
        IPPattern[] ret = new IPPattern[patterns == null ? 0 : patterns.length];
        for (int n = 0; n < ret.length; n++)
        {
            // Each text is trimmed, so " 10.0.0.* " works like "10.0.0.*". A null element throws
            // NullPointerException.
            ret[n] = new WildcardPattern(patterns[n].trim());
        }
        return ret;
    }
}
