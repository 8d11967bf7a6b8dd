/*
 * Provides a data access object over a Hibernate SessionFactory. Create, update, delete and
 * refresh go straight to the current session, and find turns array ids into composite key objects
 * before loading. The query methods return paged RecordSet results: doQuery reads either a list
 * bounded by firstResult/maxResults or a ScrollableResults cursor. Both paths get the total either
 * from a named ".Count" query or from a count query built from the query text. The session factory
 * must be set before any method runs, and the database type used for LIKE escaping is read from
 * connection metadata on first use.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.db.DBType;
import com.garlavo.savanna.common.db.NCharacter;
import com.garlavo.savanna.common.db.NString;
import com.garlavo.savanna.common.io.AbstractBasicDao;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.DateTimeUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.ObjectDeletedException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.impl.AbstractQueryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.BinaryType;
import org.hibernate.type.ComponentType;

public class HibernateBasicDao extends AbstractBasicDao {

	private static Logger log = Logger.getInstance(HibernateBasicDao.class);

	private SessionFactory m_sessionFactory;
	/**
	 * Limit on start+max. In doQuery's five-argument form, pages ending at or below it use list
	 * mode. In scroll mode, a positive value larger than start+max caps the cursor. The default is
	 * 0.
	 */
	private int topThreshold;
	/**
	 * Stays null until escapeSQLLike first runs initDBType.
	 */
	private DBType m_type;

	public void setSessionFactory(SessionFactory sessionFactory) {
		m_sessionFactory = sessionFactory;
	}

	public void setTopThreshold(int topThreshold) {
		this.topThreshold = topThreshold;
	}

	public Session getCurrentSession() {
		return m_sessionFactory.getCurrentSession();
	}

	public boolean isPersistenceCapable(Class clazz) {
		return m_sessionFactory.getClassMetadata(clazz) != null;
	}

	public Object create(Object obj) {
		getCurrentSession().save(obj);
		return obj;
	}

	public Object update(Object obj) {
		if ((obj != null) && log.isDebugEnabled()) {
			log.debug("Want to update an object[className:" + obj.getClass().getName()
					+ "; toString:" + obj.toString() + "]");
		}
		getCurrentSession().update(obj);
		return obj;
	}

	public void delete(Object obj) {
		if (obj != null) {
			getCurrentSession().delete(obj);
		}
	}

	/**
	 * Returns null when Hibernate reports the row as not found or deleted. Checked exceptions,
	 * such as those from newInstance, are wrapped in NestedRuntimeException.
	 */
	protected Object find(Class clazz, Object id, boolean lock) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Hibernate want to find a class[className:" + clazz.getName()
						+ ";ObjectId:" + (id == null ? null : id.toString()) + "]");
			}
			// An array id whose identifier type is not BinaryType is treated as the ordered
			// property values of a composite key. The key object is created as an instance of the
			// entity class itself.
			if ((id != null) && (id.getClass().isArray())) {
				ClassMetadata cmd = m_sessionFactory.getClassMetadata(clazz);
				if (!(cmd.getIdentifierType() instanceof BinaryType)) {
					// composite key: build the key object from the array of values
					ComponentType type = (ComponentType) cmd.getIdentifierType();
					Object key = clazz.newInstance();
					type.setPropertyValues(key, (Object[]) id, EntityMode.POJO);
					id = key;
				}
			}
			Session session = getCurrentSession();
			if (lock) {
				Object obj = session.get(clazz, (Serializable) id, LockMode.UPGRADE);
				// get returns the instance already held by the session if there is one, so refresh
				// re-reads its state under the UPGRADE lock.
				if (obj != null) session.refresh(obj);
				return unproxy(obj);
			}
			{
				Object obj = session.get(clazz, (Serializable) id);
				return unproxy(obj);
			}
		} catch (org.hibernate.ObjectNotFoundException ex) {
			return null;
		} catch (org.hibernate.ObjectDeletedException ex) {
			return null;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new NestedRuntimeException(ex);
		}
	}

	public Object refresh(Object obj) {
		getCurrentSession().refresh(obj);
		return unproxy(obj);
	}

	/**
	 * Returns the real entity behind a Hibernate proxy; getImplementation loads it if it is not
	 * yet initialized.
	 */
	public Object unproxy(Object obj) {
		if (obj instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) obj;
			return proxy.getHibernateLazyInitializer().getImplementation();
		} else {
			return obj;
		}
	}

	public RecordSet top(Class clazz, String name, Object[] args, long start, long max) {
		return doTop(clazz, name, args, start, max);
	}

	public RecordSet top(Class clazz, String name, Map args, long start, long max) {
		return doTop(clazz, name, args, start, max);
	}

	/**
	 * Always uses list mode, whatever topThreshold is.
	 */
	protected RecordSet doTop(Class clazz, String name, Object args, long start, long max) {
		return doQuery(clazz, name, args, start, max, true);
	}

	/**
	 * Looks for a named query called "<ClassUtil.getName(clazz)>.Count<name>", for example
	 * ".CountByOwner" for name "ByOwner". A negative total, from a null name or a missing named
	 * query, triggers the count derived from queryString.
	 */
	private long countQuery(Class clazz, String name, Object args, String queryString) {
		long total = -1L;
		if (name != null) {
			Query countQuery = null;
			try {
				countQuery = getCurrentSession().getNamedQuery(ClassUtil.getName(clazz) + ".Count" + name);
				total = getIntResult(countQuery, args);
			} catch (MappingException e) {
				// no named count query: fall back to deriving one from the query string
				total = -100L;
			}
		}
		if (total < 0L) {
			total = countQuery(queryString, args);
		}
		return total;
	}

	/**
	 * Rows are kept whole when clazz is Object or Object[]. Otherwise an array row (a multi-column
	 * select) is reduced to its first column, and scalar rows pass through.
	 */
	private List processResults(Class clazz, List results) {
		List list = new ArrayList();
		for (Iterator itr = results.iterator(); itr.hasNext();) {
			Object obj = itr.next();
			if (clazz.equals(Object[].class) || clazz.equals(Object.class)) {
				list.add(obj);
				continue;
			}
			if ((obj != null) && obj.getClass().isArray()) {
				list.add(((Object[]) obj)[0]);
				continue;
			}
			list.add(obj);
		}

		return list;
	}

	protected RecordSet doQuery(Class clazz, String name, Object args, long start, long max) {
		// Example: with topThreshold 100, start 20 and max 50 give 70, so list mode is used. start
		// 80 and max 50 give 130, so scroll mode is used.
		boolean listMode = (max >= Integer.MAX_VALUE) || (start + max <= topThreshold);
		return doQuery(clazz, name, args, start, max, listMode);
	}

	protected RecordSet doQuery(Class clazz, String name, Object args, long start, long max, boolean listMode) {
		// A non-positive max returns an empty array typed as clazz with total 0, without touching
		// the database.
		if (max <= 0L) {
			Object[] array = (Object[]) Array.newInstance(clazz, 0);
			return new RecordSet(start, max, 0L, array);
		}

		Session session = getCurrentSession();
		Query query;
		if (name == null) {
			// With no name, the query selects every entity of the fully qualified class. With a
			// name, it uses the named query "<ClassUtil.getName(clazz)>.<name>".
			query = session.createQuery("from " + clazz.getName());
		} else
			query = session.getNamedQuery(ClassUtil.getName(clazz) + "." + name);

		if (log.isDebugEnabled()) {
			log.debug("Hibernate want to query[class:" + clazz.getName()
					+ "; name:" + name + "]. Params are");
		}
		setParameters(query, args);

		long total = 0L;
		List list;
		if (listMode) {
			List results;
			// An unbounded query from row 0 holds every row, so its size is the total and no count
			// query runs.
			if ((start == 0L) && (max >= Integer.MAX_VALUE)) {
				results = query.list();
				total = results.size();
			} else {
				results = query.setFirstResult((int) start).setMaxResults((int) max).list();
				total = countQuery(clazz, name, args, query.getQueryString());
			}
			list = processResults(clazz, results);
		} else {
			list = new ArrayList();
			// Only reachable when a caller passes listMode false directly, since the five-argument
			// form picks scroll mode only when start+max exceeds topThreshold. Example: threshold
			// 100, start 10, max 20 caps the cursor at 30 rows. Because scrolling to the end would
			// then stop at the cap, the total comes from a count query.
			boolean top = (topThreshold > 0) && (start + max < topThreshold);
			if (top) {
				query.setMaxResults((int) (start + max));
				total = countQuery(clazz, name, args, query.getQueryString());
			}
			ScrollableResults scroll = query.scroll();
			try {
				// setRowNumber is zero-based. When start is past the last row, the list stays
				// empty and, without top, total remains 0.
				if (scroll.setRowNumber((int) start)) {
					int n = 0;
					do {
						if (clazz.equals(Object[].class) || clazz.equals(Object.class))
							list.add(scroll.get());
						else
							list.add(scroll.get()[0]);
						// n counts the rows added. With max 3, the loop stops after the third row
						// or earlier if the cursor ends.
						if ((!scroll.next()) || ((++n >= max)))
							break;
					} while (true);
					if (!top) {
						// Moving to the last row gives the zero-based index of the final row, so
						// adding 1 yields the total.
						scroll.last();
						total = scroll.getRowNumber() + 1;
					}
				}
			} finally {
				// Closes the cursor even when reading fails.
				scroll.close();
			}
		}
		// The array's component type is clazz, so any element not assignable to it makes toArray
		// throw ArrayStoreException.
		Object[] values = toArray(list, clazz);
		return new RecordSet(start, max, total, values);
	}

	private Object[] toArray(List list, Class clazz) {
		Object[] values = (Object[]) Array.newInstance(clazz, list.size());
		values = list.toArray(values);
		return values;
	}

	/**
	 * Collapses whitespace, drops everything from "order by " onwards, then builds a count query.
	 * Example: "select e.id from E e order by e.name" becomes "select count( e.id)  from E e ". A
	 * query that starts with "from" just gets the prefix "select count(*) ".
	 */
	private int countQuery(String queryString, Object args) {
		String queryCountString = queryString.replaceAll("[ \t\r\n]+", " ").trim();
		int end = queryCountString.toLowerCase().indexOf("order by ");
		if (end > 0) {
			queryCountString = queryCountString.substring(0, end);
		}

		if (queryString.trim().toLowerCase().startsWith("from")) {
			queryCountString = "select count(*) " + queryCountString;
		} else {
			int fromIdx = queryCountString.toLowerCase().indexOf(" from ");
			String ret = queryCountString.substring("select".length(), fromIdx);
			queryCountString = "select count(" + ret + ") "
					+ queryCountString.substring(fromIdx);

		}

		try {
			Query query = getCurrentSession().createQuery(queryCountString);
			return getIntResult(query, args);
		} catch (HibernateException e) {
			// Logs the derived text before rethrowing, so a malformed derivation can be seen.
			log.error("Failed to execute query count string: " + queryCountString);

			throw e;
		}
	}

	/**
	 * Binds args, then narrows the unique result to int. Any result that is not an Integer is cast
	 * to Long.
	 */
	private int getIntResult(Query query, Object args) {
		setParameters(query, args);
		Object result = query.uniqueResult();
		if (result instanceof Integer) {
			return ((Integer) result).intValue();
		} else
			// Long
			return ((Long) result).intValue();
	}

	/**
	 * An Object[] binds positional parameters from index 0, and a Map binds named ones; any other
	 * args value, including null, binds nothing. In the Map branch, Collection and array values
	 * become parameter lists, as for IN clauses.
	 */
	private void setParameters(Query query, Object args) {
		// The date check runs only with debug logging on and for cacheable queries.
		boolean checkDate = (log.isDebugEnabled()) && (isCacheable(query));
		if ((args instanceof Object[])) {
			Object[] params = (Object[]) args;
			for (int n = 0; n < params.length; n++) {
				Object arg = params[n];
				if (log.isDebugEnabled()) {
					log.debug("Param[" + n + "] is "
							+ (arg == null ? null : arg.toString()));
				}
				if (checkDate)
					checkDate(query, String.valueOf(n), arg);
				if ((arg instanceof Integer))
					query.setInteger(n, ((Integer) arg).intValue());
				else
					if ((arg instanceof NString))
						query.setParameter(n, arg.toString(), NStringType.INSTANCE);
					else if ((arg instanceof NCharacter))
						query.setParameter(n, arg.toString(), NCharacterType.INSTANCE);
					else
						query.setParameter(n, arg);
			}
		} else if ((args instanceof Map)) {
			Map params = (Map) args;
			Iterator i = params.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String pname = (String) entry.getKey();
				Object value = entry.getValue();
				if (log.isDebugEnabled()) {
					log.debug("[Param name:" + pname + "; Param value:"
							+ (value == null ? null : value.toString()) + "]");
				}

				if (checkDate)
					checkDate(query, pname, value);
				if ((entry.getValue() instanceof Integer))
					query.setInteger(pname, ((Integer) value).intValue());
				else if ((entry.getValue() instanceof Collection))
					query.setParameterList(pname, (Collection) value);
				else if ((entry.getValue() instanceof Object[]))
					query.setParameterList(pname, (Object[]) value);
				else if ((value instanceof NString))
					query.setParameter(pname, value.toString(), NStringType.INSTANCE);
				else
					query.setParameter(pname, value);
			}
		}
	}

	/**
	 * Only AbstractQueryImpl exposes its parameters; any other Query counts as not cacheable.
	 */
	private boolean isCacheable(Query query) {
		if ((query instanceof AbstractQueryImpl)) {
			return ((AbstractQueryImpl) query).getQueryParameters(new HashMap()).isCacheable();
		}
		return false;
	}

	/**
	 * Warns when a Date argument of a cached query fails DateTimeUtil.isDate.
	 */
	private void checkDate(Query query, String n, Object arg) {
		if ((arg instanceof Date))
			if (!DateTimeUtil.isDate((Date) arg))
				log.warn("sql to cache has datetime argument: " + query + ", arg#"
								+ n + ": " + arg);
	}

	public void flush() {
		getCurrentSession().flush();
	}

	public void evict(Class clazz) {
		m_sessionFactory.evict(clazz);
	}

	public void evictCollection(String roleName) {
		m_sessionFactory.evictCollection(roleName);
	}

	public void evictQueries(String cacheRegion) {
		m_sessionFactory.evictQueries(cacheRegion);
	}

	private void initDBType() {
		Connection conn = null;
		try {
			// The connection is closed through SqlUtil.close in the finally block even when
			// reading metadata fails.
			conn = getCurrentSession().connection();
			DatabaseMetaData dmd = conn.getMetaData();
			m_type = DBType.getInstance(dmd.getDatabaseProductName());
		} catch (SQLException ex) {
			throw new RuntimeException(null, ex);
		} finally {
			SqlUtil.close(conn);
		}
	}

	public String escapeSQLLike(String sqlLike) {
		// The null check sits outside the lock, so the lock only serializes calls to initDBType,
		// and later calls skip it.
		if (m_type == null) {
			synchronized (this) {
				initDBType();
			}
		}
		return m_type.escapeSQLLike(sqlLike);
	}
}
