package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.struts.util.ModuleException;

/**
 * <p> Associate a unchecked exception {@link RuntimeException} with resource bundles.
 * <code> StrutsBaseRuntimeException </code> can covert to {@link ModuleException}.
 * provide following two constructors.
 * <ol>
 * <li>Not providing resource bundle key and argument of key</li>
 * <li>Providing resource bundle key and argument of key</li>
 * </ol>
 * Must handle key like property file, providing mutipile resource bundle,so can live confortable with
 * the struts,don't worry about i18n.
 * </p>
 * 
 * @see ModuleException
 */
public class StrutsBaseRuntimeException extends RuntimeException implements IModuleExceptionConverter{
	private static final long serialVersionUID = 7950330041752374913L;

	private String key;
	private Object[] args;
	private boolean canConvert = false;
	/**
	 * The list order sets lookup priority: earlier bundles win for keys defined in several of
	 * them.
	 */
	private static final List m_bundles = new ArrayList();

	/**
	 * write all resourcebundle to list
	 */
	static {
		// common resource, you can change the property or add another.
		addResourceBundle("messages.iptv.common");
		addResourceBundle("messages.iptv.manage");
	}

	/**
	 * Same as {@link Exception#Exception(String)}
	 * @param message same as {@link Exception#Exception(String)}
	 */
	public StrutsBaseRuntimeException(String message) {
		super(message);
	}

	/**
	 * Convenience constructor for when a single value is associated with a single
	 * placeholder within a resource bundle message
	 *
	 * @param key A message key
	 * @param message A single object for use as the message arg
	 */
	public StrutsBaseRuntimeException(String key, String message) {
		// The message parameter becomes the single argument for the key. It is not the exception's
		// own message.
		this(key, new String[] { message });
	}

	public StrutsBaseRuntimeException(String key, Object[] args) {
		// Only the key/args constructors enable conversion, and getMessage then resolves the key
		// through the bundles.
		this.key = key;
		this.args = args;
		this.canConvert = true;
	}

	public StrutsBaseRuntimeException(Throwable cause) {
		super(cause);
	}

	public boolean isSupportConverting() {
		return canConvert;
	}

	public ModuleException convert() {
		// Returns null for exceptions built from a plain message or a cause.
		if (!isSupportConverting())
			return null;
		return new ModuleException(key, args);
	}

	public String getMessage() {
		if (isSupportConverting())
			return getMessage(key, args);
		else
			return super.getMessage();
	}

	public String toString() {
		return getMessage();
	}

	private static void addResourceBundle(String resourceName) {
		m_bundles.add(resourceName);
	}

	private String getMessage(String key, Object args) {
		for (Iterator iter = m_bundles.iterator(); iter.hasNext();) {
			String resourceName = (String) iter.next();
			String message = TextUtil.lookup(resourceName, key, args);
			// A lookup that returns the key itself is treated as a miss, and the next bundle is
			// tried.
			if (message != key)
				return message;
		}
		// If no bundle resolves the key, the bare key is the message.
		return key;
	}
}
