package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.cache.Cache;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ArrayUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * XmlBasicDao
 */
public class XmlBasicDao extends AbstractBasicDao {
	/**
	 * Stores each object as one XML file, in a folder per class, with the file named by its
	 * primary key.
	 */
	private static Logger	m_log					= Logger.getInstance(XmlBasicDao.class);

	private String			m_path;
	private String			m_file;
	private Cache			m_cache;
	/**
	 * Joins the fields of a multi-field key: the fields 7 and 3 give the id 7_3 and, with the
	 * default file pattern, the file 7_3.xml.
	 */
	private String			m_primaryKeySeparator	= "_";
	private Properties		m_primaryKeys			= new Properties();
	private FilePattern		m_pattern;

	/**
	 * Creates a DAO with the default path and file name patterns.
	 */
	public XmlBasicDao() {
		// {0} is filled with the class name for each type, giving one folder per type.
		setPath("${SAVANNA_HOME}/data/xml/{0}/");
		setFile("{0}.xml");
	}

	/**
	 * Sets the storage path pattern; {0} is replaced by the class name.
	 */
	public void setPath(String path) {
		m_path = TextUtil.expand(path);
		// The expansion runs first, so slashes that come from expanded values also become the
		// platform separator.
		m_path = TextUtil.replace(m_path, "/", File.separator);
	}

	/**
	 * Sets the file name pattern.
	 * @param file
	 *            File name pattern; {0} is replaced by the object id.
	 */
	public void setFile(String file) {
		m_file = file;
		// The file pattern with "*" for the id, used to list a type's stored files: "{0}.xml"
		// gives "*.xml".
		String pattern = MessageFormat.format(file, "*");
		m_pattern = new FilePattern(pattern);
	}

	/**
	 * Sets the separator for multiple-field primary keys.
	 */
	public void setPrimaryKeySeparator(String sep) {
		m_primaryKeySeparator = sep;
	}

	/**
	 * Sets the primary keys for the persistence capable types.
	 * @param keys
	 *            Key indicates the class name, value indicates name of the
	 *            primary key(s).
	 */
	public void setPrimaryKeys(Map keys) {
		m_primaryKeys.clear();
		Iterator iterator = keys.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String[] keyNames = TextUtil.split(entry.getValue().toString(), ",");
			for (int k = 0; k < keyNames.length; k++) {
				keyNames[k] = keyNames[k].trim();
				// Stored as getter names: "id, version" becomes getId and getVersion, in that
				// order. An empty name fails at charAt.
				keyNames[k] = "get"
						+ Character.toUpperCase(keyNames[k].charAt(0))
						+ keyNames[k].substring(1);
			}
			// Keyed by the exact class name, so a subclass needs an entry of its own.
			m_primaryKeys.put(entry.getKey(), keyNames);
		}
	}

	/**
	 * Sets the cache.
	 */
	public void setCache(Cache cache) {
		m_cache = cache;
	}

	/**
	 * Returns the path of the storage folder for specified type.
	 */
	protected String getPath(Class clazz) {
		// The pattern goes through MessageFormat, so a single quote in the path must be doubled.
		return MessageFormat.format(m_path, clazz.getName());
	}

	/**
	 * Returns the file for specified type and id.
	 */
	protected File getFile(Class clazz, Object id) {
		Object oid;
		// The fields of a multi-field key are joined in order with the separator. Any other id
		// goes through String.valueOf, so null becomes "null".
		if (id instanceof Object[]) {
			Object keys[] = (Object[]) id;
			StringBuffer buf = new StringBuffer();
			for (int n = 0; n < keys.length; n++) {
				if (n > 0)
					buf.append(m_primaryKeySeparator);
				buf.append(keys[n]);
			}
			oid = buf.toString();
		} else {
			oid = String.valueOf(id);
		}
		String name = MessageFormat.format(m_file, oid);
		File file = new File(getPath(clazz) + name);
		// A directory under the file's name is an error, not treated as a missing file.
		if (file.isDirectory())
			throw new RuntimeException("Found unexpected directory: " + file.getAbsolutePath());
		return file;
	}

	/**
	 * Returns the file for specified object.
	 */
	protected File getFile(Object obj) {
		String keys[] = (String[]) m_primaryKeys.get(obj.getClass().getName());
		if (keys == null || keys.length == 0)
			throw new IllegalArgumentException("No primary key found for " + obj.getClass().getName());
		StringBuffer buf = new StringBuffer();
		for (int k = 0; k < keys.length; k++) {
			try {
				// The getters are called without arguments in the configured order, and their
				// values are joined as in getFile(Class, Object), so both give the same file.
				Method method = obj.getClass().getMethod(keys[k], null);
				if (k > 0)
					buf.append(m_primaryKeySeparator);
				buf.append(method.invoke(obj, null));
			} catch (Exception ex) {
				throw new NestedRuntimeException(ex);
			}
		}
		return getFile(obj.getClass(), buf.toString());
	}

	/**
	 * Reads the object from the specified file.
	 */
	protected Object readObject(File f) throws IOException, ClassNotFoundException {
		Object obj;
		if (m_cache != null) {
			// The cache is keyed by the absolute file, so relative and absolute paths share an
			// entry; a hit skips reading the file.
			obj = m_cache.get(f.getAbsoluteFile());
			if (obj != null)
				return obj;
		}
		FileInputStream fis = new FileInputStream(f);
		try {
			try {
				BufferedInputStream bis = new BufferedInputStream(fis);
				XmlObjectInputStream xois = new XmlObjectInputStream(bis);
				obj = xois.readObject();
				xois.close();
				if (m_cache != null)
					m_cache.put(f.getAbsoluteFile(), obj);
				return obj;
			} catch (IOException ex) {
				// Each failure is logged with the file path and rethrown unchanged.
				m_log.error("Error loading " + f.getAbsolutePath());
				throw ex;
			} catch (ClassNotFoundException ex) {
				m_log.error("Error loading " + f.getAbsolutePath());
				throw ex;
			} catch (RuntimeException ex) {
				m_log.error("Error loading " + f.getAbsolutePath());
				throw ex;
			}
		} finally {
			// Closes the file stream even when reading fails.
			fis.close();
		}
	}

	/**
	 * Writes the object to the specified file.
	 */
	protected void writeObject(File f, Object obj) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		try {
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			XmlObjectOutputStream xoos = new XmlObjectOutputStream(bos);
			xoos.writeObject(obj);
			xoos.flush();
			xoos.close();
			// The cache is updated only after the write has succeeded.
			if (m_cache != null)
				m_cache.put(f.getAbsoluteFile(), obj);
		} finally {
			fos.close();
		}
	}

	/**
	 * Checks if the specified type is supported by this DAO.
	 */
	public boolean isPersistenceCapable(Class clazz) {
		// Only types named in setPrimaryKeys are stored here.
		return m_primaryKeys.get(clazz.getName()) != null;
	}

	/**
	 * Creates the specified object by storing this object to a file.
	 */
	public Object create(Object obj) {
		try {
			File f = getFile(obj);
			// An existing file for the key means a duplicate.
			if (f.exists())
				throw new RuntimeException("Duplicate key found!");
			// Creates the type's folder on first use.
			f.getParentFile().mkdirs();
			writeObject(f, obj);
			return obj;
		} catch (IOException ex) {
			throw new NestedRuntimeException(ex);
		}
	}

	/**
	 * Saves the specified object by updating the file corresponding to it,
	 * if that file exists.
	 */
	public Object update(Object obj) {
		try {
			File f = getFile(obj);
			// An object without a file is not created, so the store is left unchanged.
			if (f.exists()) {
				writeObject(f, obj);
			}
			return obj;
		} catch (IOException ex) {
			throw new NestedRuntimeException(ex);
		}
	}

	/**
	 * Deletes the file that represents the specified object.
	 */
	public void delete(Object obj) {
		File f = getFile(obj);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Deletes the file that represents the object with specified type and id.
	 */
	public void delete(Class clazz, Object id) {
		// Deletes the file directly, without reading the object first as the base class does.
		File f = getFile(clazz, id);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Finds an object with the type and id given.
	 */
	protected Object find(Class clazz, Object id, boolean lock) {
		// The lock flag has no effect in this store.
		File f = getFile(clazz, id);
		if (!f.exists())
			return null;
		try {
			return readObject(f);
		} catch (IOException ex) {
			throw new NestedRuntimeException(ex);
		} catch (ClassNotFoundException ex) {
			throw new NestedRuntimeException(ex);
		}
	}

	/**
	 * Returns a page of the stored objects of the specified type.
	 * @param clazz
	 *            type of the objects
	 * @param start
	 *            index of the first file to read
	 * @param max
	 *            maximum number of objects; an empty set is returned if not
	 *            positive
	 */
	public RecordSet query(Class clazz, long start, long max) {
		try {
			// A max that is not positive gives an empty page with a total of 0, without listing
			// the folder.
			if (max <= 0)
				return new RecordSet(start, max, 0, new Object[0]);
			File folder = new File(getPath(clazz));
			// listFiles gives null for a missing folder, which counts as no files. Pages follow
			// the order listFiles returns.
			File[] files = folder.listFiles(m_pattern);
			List data = new ArrayList();
			int len = files == null ? 0 : files.length;
			// For example, start 10 and max 5 read files 10 to 14. The total is the number of
			// matching files, not the number read.
			long end = start + max;
			for (int n = (int) start; n < len && n < end; n++) {
				data.add(readObject(files[n]));
			}

			// Converted into an array of the queried type.
			Object[] values = ArrayUtil.toArray(clazz, data);
			return new RecordSet(start, max, len, values);
		} catch (ClassNotFoundException ex) {
			throw new NestedRuntimeException(ex);
		} catch (IOException ex) {
			throw new NestedRuntimeException(ex);
		}
	}

	/**
	 * Named queries are not supported.
	 */
	protected RecordSet doQuery(Class clazz, String name, Object args, long start, long max) {
		// Every query that goes through doQuery fails here, including those without a name. Only
		// query(Class, long, long) lists objects.
		throw new RuntimeException("Operation not supported!");
	}

}
