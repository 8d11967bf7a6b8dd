package com.garlavo.savanna.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * A <code>ResourceBundle.Control</code> that lets bundles be loaded again:
 * the bundles whose base name matches the regular expression are checked
 * <code>timeToLive</code> ms after they were loaded (or last checked) and
 * loaded again when their file has changed since, or when they were
 * expired (see {@link #expire(String, String)}) in the meantime. Other
 * bundles stay cached as usual.
 */
public class BundleControl extends ResourceBundle.Control
{
    /**
     * Until setTimeToLive is called, matched bundles keep the default no-expiration control. The
     * cache then has no checks to run, so expire has no effect.
     */
    private long m_timeToLive = TTL_NO_EXPIRATION_CONTROL;
    private Pattern m_baseNameRegex;
    // bundle name (base name, or base name_locale) -> when it was expired
    private Map m_expired = new HashMap();

    public void setTimeToLive(long timeToLive)
    {
        m_timeToLive = timeToLive;
    }

    /**
     * @param regex the base names under control, all when null
     */
    public void setBaseNameRegex(String regex)
    {
        m_baseNameRegex = regex == null ? null : Pattern.compile(regex);
    }

    /**
     * Has a bundle loaded again at its next check.
     * @param bundle the base name
     * @param locale e.g. <code>en_US</code>; empty or null: every locale
     */
    public synchronized void expire(String bundle, String locale)
    {
        // This key has the same form toBundleName produces, e.g. "messages_en_US".
        m_expired.put(TextUtil.isEmpty(locale) ? bundle : bundle + "_" + locale, new Long(System.currentTimeMillis()));
    }

    public long getTimeToLive(String baseName, Locale locale)
    {
        // A null regex puts every base name under m_timeToLive.
        if (m_baseNameRegex == null || m_baseNameRegex.matcher(baseName).matches())
            return m_timeToLive;
        return super.getTimeToLive(baseName, locale);
    }

    public boolean needsReload(String baseName, Locale locale, String format, ClassLoader loader, ResourceBundle bundle,
        long loadTime)
    {
        // expire stores either the plain base name or base name plus locale, so both keys are
        // checked. An expiry stored with no locale reloads the bundle for every locale.
        if (isExpired(baseName, loadTime) || isExpired(toBundleName(baseName, locale), loadTime))
            return true;
        return super.needsReload(baseName, locale, format, loader, bundle, loadTime);
    }

    private synchronized boolean isExpired(String name, long loadTime)
    {
        Long expired = (Long) m_expired.get(name);
        // Uses >= so that an expiry stamped in the same millisecond as the load still forces one
        // more reload.
        return expired != null && expired.longValue() >= loadTime;
    }
}
