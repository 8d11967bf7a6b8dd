/*
 * Keeps one shared resource bundle control and registers it with the JSTL fmt tag support through
 * reflection, so fmt tags and this class's getBundle load bundles through the same control. The
 * first setControl call creates and registers the control. Later calls only change its time to
 * live and base name pattern. Until setControl has run, expire does nothing and getBundle uses the
 * default bundle loading.
 */
package com.garlavo.savanna.support.jstl;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.BundleControl;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.taglibs.standard.tag.common.fmt.BundleSupport;

public class BundleUtil {
    private static final Logger log = Logger.getInstance(BundleUtil.class);

    private static BundleControl control;

    public synchronized static void setControl(long timeToLive, String regex) {
        if(control == null) {
            control = new BundleControl();
            control.setTimeToLive(timeToLive);
            control.setBaseNameRegex(regex);

            Method m = null;
            try {
                // The method is looked up at run time. If the tag library jar lacks it, a warning
                // is logged and nothing is registered, but the control stays assigned.
                m = BundleSupport.class.getMethod("setBundleControl", ResourceBundle.Control.class);
            } catch (NoSuchMethodException e) {
                log.warn("jstl fmt bundle control not supported in standard.jar");
                return;
            }
            Object ret;
            try {
                // The method is static, so the target is null. Any result other than Boolean.TRUE
                // counts as a failed registration.
                ret = m.invoke(null, control);
            } catch (IllegalAccessException e) {
                throw new NestedRuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new NestedRuntimeException(e.getTargetException());
            }
            if(!Boolean.TRUE.equals(ret)) {
                throw new IllegalStateException("Failed to set jstl fmt bundle control.");
            }
            log.info("Initialized fmt bundle control: " +timeToLive + ", " + regex);
            return;
        }
        // Updates the already registered control in place, so the tag support picks up the new
        // settings without registering again.
        control.setTimeToLive(timeToLive);
        control.setBaseNameRegex(regex);
        log.info("Reset fmt bundle control: " +timeToLive + ", " + regex);
    }

    public static void expire(String bundleName, String locale){
        if(control != null) {
            control.expire(bundleName, locale);
        }
    }
    public static ResourceBundle getBundle(String baseName, Locale locale){
        return control == null ? ResourceBundle.getBundle(baseName, locale) : ResourceBundle.getBundle(
            baseName, locale, control);
    }
}
