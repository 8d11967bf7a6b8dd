/*
 * Message resources that read the config string as a comma-separated list of bundle base names.
 * All of them are merged per locale key into the inherited messages cache. The superclass lookup
 * calls loadLocale for each locale key it needs, and each bundle is read from the classpath, with
 * later names in the list overriding keys of earlier ones.
 */
package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.struts.util.MessageResourcesFactory;
import org.apache.struts.util.PropertyMessageResources;

/**
 * 从config中以逗号分隔的多个属性文件加载消息的资源类。
 */
public class MultiFilePropertyMessage extends PropertyMessageResources {
	static final long serialVersionUID = -3312139579325756213L;

	public MultiFilePropertyMessage(MessageResourcesFactory factory, String config) {
		super(factory, config);
	}

	public MultiFilePropertyMessage(MessageResourcesFactory factory, String config, boolean returnNull) {
		super(factory, config, returnNull);
		log.trace("Initializing, config='" + config + "', returnNull=" + returnNull);
	}

	protected synchronized void loadLocale(String localeKey) {
		if (log.isTraceEnabled()) {
			log.trace("loadLocale(" + localeKey + ")");
		}
		// The locale key is marked as loaded before any file is read, so a locale whose files are
		// all missing or unreadable is not tried again on later lookups.
		if (locales.get(localeKey) != null) {
			return;
		}
		locales.put(localeKey, localeKey);
		if (log.isTraceEnabled()) {
			log.trace("  Loading resource completed");
		}

		Properties props = new Properties();
		// Files are merged in list order with putAll, so for config "a,b" a key found in both
		// keeps the value from b.
		String[] files = TextUtil.split(config, ",");
		for (int i = 0; i < files.length; i++) {
			props.putAll(loadOneProperty(localeKey, files[i].trim()));
		}

		// Nothing is put in the cache when no file gave any key.
		if (props.size() < 1) {
			return;
		}

		// Copy the corresponding values into our cache
		synchronized (messages) {
			Iterator names = props.keySet().iterator();
			while (names.hasNext()) {
				String key = (String) names.next();
				if (log.isTraceEnabled()) {
					log.trace("  Saving message key '" + messageKey(localeKey, key));
				}
				// Cache keys combine the locale key and the message key through messageKey, which
				// keeps the same key for different locales apart.
				messages.put(messageKey(localeKey, key), props.get(key));
			}
		}
	}

	private Properties loadOneProperty(String localeKey, String file){
		// Dots in the base name become slashes and the locale suffix is added, so
		// "messages.common" with locale key "zh_CN" loads "messages/common_zh_CN.properties". An
		// empty locale key loads "messages/common.properties".
		String name = file.replace('.', '/');
		// Build a resource name for this bundle
		if (localeKey.length() > 0) {
			name = name + "_" + localeKey;
		}
		name = name + ".properties";

		if (log.isTraceEnabled()) {
			log.trace("  Loading resource '" + name + "'");
		}

		// Load the specified resource bundle for this Locale
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's loader when the thread has no context class loader.
		if (classLoader == null)
			classLoader = this.getClass().getClassLoader();

		Properties props = new Properties();
		InputStream is = classLoader.getResourceAsStream(name);
		// A missing resource gives an empty Properties object. A read error is logged and whatever
		// was loaded is still returned, and the stream is closed in both cases.
		if (is != null) {
			try {
				props.load(is);
			} catch (IOException e) {
				log.error("loadLocale()", e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					log.error("loadLocale()", e);
				}
			}
		}
		return props;
	}
}
