/*
 * Provides basic DAO operations on JDO through a PersistenceManagerFactory. update merges an
 * object that is not persistent into the stored one: it rebuilds the object id from the object's
 * key fields, loads the persistent instance and copies the differing bean properties onto it.
 * Before that, attachChildren replaces referenced Persistable properties, collection items and
 * array elements with their loaded instances in the same way. create attaches children before
 * persisting, delete resolves non-persistent objects by key, and with autoDetach set, the results
 * of find and doQuery are detached copies. Batch methods use one PersistenceManager for all their
 * elements.
 */
package com.garlavo.savanna.support.jdo;

import com.garlavo.savanna.common.io.AbstractBasicDao;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.util.ArrayUtil;
import com.garlavo.savanna.common.util.ClassUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

// DataNucleus's names: the enhancement contract of the JDO implementation served (DataNucleus 5.2 enhances
// to its own Persistable; no implementation that enhances to JDO 2's PersistenceCapable runs on Java 17)
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.SingleFieldId;

/**
 * <pre>
 *  &lt;bean id=&quot;jdoDao&quot; class=&quot;com.garlavo.savanna.support.jdo.JdoBasicDao&quot;
 * 		property=&quot;persistenceManagerFactory ref=&quot;jdopmf&quot;&gt;
 *  &lt;/bean&gt;
 * 
 *  &lt;!-- another JDO DAO bean, with auto detach enabled --&gt;
 *  &lt;bean id=&quot;jdoDaoExt&quot; class=&quot;com.garlavo.savanna.support.jdo.JdoBasicDao&quot;
 * 		property=&quot;persistenceManagerFactory ref=&quot;jdopmf&quot;&gt;
 *  	property=&quot;autoDetach value=&quot;true&quot;&gt;
 *  &lt;/bean&gt;
 * </pre>
 */
public class JdoBasicDao extends AbstractBasicDao {
    
	private PersistenceManagerFactory m_pmf = null;

	private boolean m_autoDetach = false;

	/**
	 * A per-thread identity map of the objects whose children are being attached, so a cycle of
	 * references returns instead of recursing forever.
	 */
	private ThreadLocal m_attaching = new ThreadLocal();

	public void setAutoDetach(boolean autoDetach) {
		m_autoDetach = autoDetach;
	}

	/**
	 * Set the jdo persistence manager factory
	 */
	public void setPersistenceManagerFactory(
			PersistenceManagerFactory pmf) {
		m_pmf = pmf;
	}
	
	/**
	 * Get a pm from the pmf
	 * @return a jdo pm
	 */
	public PersistenceManager getPersistenceManager(){
			// Each call asks the factory; batch methods call it once and pass the manager along.
			return m_pmf.getPersistenceManager();
	}
	
	/**
	 * check to see if a class is persistence capable
     * @param clazz the class to check
     * @return true if JDO knows the class as persistence capable
     */
    public boolean isPersistenceCapable(Class clazz) {
        // True only for classes enhanced to DataNucleus's Persistable.
        return Persistable.class.isAssignableFrom(clazz);
    }

    /**
	 * Makes an object instance persistent after attaching its children.
     *
	 */
	public Object create(Object obj) {
		PersistenceManager pm = getPersistenceManager();
        // Children are attached first so references to stored objects become managed instances;
        // the object passed in is returned.
        pm.makePersistent(attachChildren(pm, obj));
		return obj;
	}

	public Object[] createAll(Object[] obj) 
	{	
		if (obj != null && obj.length > 0) {
			PersistenceManager pm = getPersistenceManager();
			for (int i = 0; i < obj.length; i ++) {
				pm.makePersistent(attachChildren(pm, obj[i]));
			}
		}
		return obj;
	}

    /**
     * Replaces the persistence capable children of an object (properties,
     * collection and array elements) with their attached instances.
     * 
     * @param obj the object whose children are attached.
     * @exception JDOException if reading or writing a property fails
     */
    private Object attachChildren(PersistenceManager pm, Object obj)
        throws JDOException {
        // an object reached again through its children (objects that refer to each other) is being attached
        Map attaching = (Map) m_attaching.get();
        if (attaching == null)
            m_attaching.set(attaching = new IdentityHashMap());
        // Identity, not equals, decides whether this exact object is already in progress; if it
        // is, the object is returned unchanged.
        if (attaching.put(obj, obj) != null)
            return obj;
        try {
            BeanInfo info = Introspector.getBeanInfo(obj.getClass());
            PropertyDescriptor[] pd = info.getPropertyDescriptors();
            Object[] val = new Object[1];
            for (int i = 0; i < pd.length; i++) {
                Method reader = pd[i].getReadMethod();
                Method writer = pd[i].getWriteMethod();
                // Only properties with both a getter and a setter can be inspected and replaced.
                if (reader == null || writer == null)
                    continue;
                Object value = reader.invoke(obj, null);
                if (value instanceof Persistable) {
                    // update recurses back into attachChildren for the child; the setter runs only
                    // if the loaded instance differs from the value.
                    Object child = update(pm, value);
                    if (value != child) {
                        val[0] = child;
                        writer.invoke(obj, val);
                    }
                } else if (value instanceof java.util.Collection) {
                    Collection sourceCollection = (Collection) value;
                    // Items are rebuilt into a copy and written back into the same collection only
                    // if one changed, so [a, b] with a stored as A becomes [A, b]; the property
                    // setter is not called.
                    Collection copied = new ArrayList();
                    boolean changed = false;
                    for (Iterator iter = ((Collection) value).iterator();
                        iter.hasNext();
                        ) {
                        Object item = iter.next();
                        if (item instanceof Persistable) {
                            Object updated = update(pm, item);
                            copied.add(updated);
                            if (item != updated)
                                changed = true;
                        } else {
                            copied.add(item);
                        }
                    }
                    if (changed) {
                        sourceCollection.clear();
                        sourceCollection.addAll(copied);
                    }
                } else if (
                    value != null && value.getClass().isArray()) 
				{
                    Class componentType =
                        value.getClass().getComponentType();
                    // Only arrays whose component type is Persistable are handled; elements are
                    // replaced in place, and the same array goes to the setter if any changed.
                    if (Persistable.class.isAssignableFrom(
                        componentType)) {
                        boolean changed = false;
                        int len = Array.getLength(value);
                        for (int i2 = 0; i2 < len; i2++) {
                            Object item = Array.get(value, i2);
                            Object updated = update(pm, item);
                            Array.set(value, i2, updated);
                            if (item != updated)
                                changed = true;
                        }
                        if (changed) {
                            val[0] = value;
                            writer.invoke(obj, val);
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw new JDOException("JDO Update Error", ex);
        } catch (IntrospectionException ex) {
            throw new JDOException("JDO Update Error", ex);
        } catch (InvocationTargetException ex) {
            // The exception thrown by the getter or setter itself is passed on, not the reflection
            // wrapper.
            throw new JDOException("JDO Update Error", ex.getTargetException());
        } finally {
            // Removed in finally so the thread's map holds no objects after an error.
            attaching.remove(obj);
        }
        return obj;
    }

	public Object update(Object obj) 
	{
		return update(getPersistenceManager(), obj);
	}

    public Object[] updateAll(Object[] obj) 
	{
		if (obj != null && obj.length > 0) {
			PersistenceManager pm = getPersistenceManager();
			for (int i = 0; i < obj.length; i ++) {
				// The attached instances that update returns are not kept; the array passed in is
				// returned.
				update(pm, obj[i]);
			}
		}
		return obj;
	}
	
	protected Object update(PersistenceManager pm, Object obj)
		throws JDOException 
	{	
		try{
			// Null and already persistent objects need no merge.
			if (obj == null || JDOHelper.isPersistent(obj)) {
				return obj;
			}
			if (!(obj instanceof Persistable)) {
				throw new JDOException(
					obj.getClass() + " not PersistenceCapable!");
			}

            attachChildren(pm, obj);
			Persistable pc = (Persistable)obj;			
			try{
				Object oid = pc.dnNewObjectIdInstance();
				// Only a non-SingleFieldId id is filled from the object's key fields here.
				if (! (oid instanceof SingleFieldId)) { 
					pc.dnCopyKeyFieldsToObjectId(oid);
				}
				// Throws JDOObjectNotFoundException when nothing is stored under this id; as a
				// JDOException it passes the inner catch, and the outer catch returns obj
				// unmerged.
				Object attached = pm.getObjectById(oid);
				copy(obj, attached);
				return attached;
			}catch (JDOException ex) {
				throw ex;
			}catch (InvocationTargetException ex) {
				throw new JDOException(ex.getTargetException().toString());
			}catch (Exception ex) {
				throw new JDOException(ex.toString());
			}
		}catch (JDOObjectNotFoundException ex){
			return obj;
		}
	}
	
    private void copy(Object from, Object to) 
		throws Exception 
	{
		// Properties come from the target's class. A null source value clears the target, arrays
		// are compared with ArrayUtil.equals and other values with equals, and a setter runs only
		// when the values differ, so equal names "x" and "x" cause no call.
		BeanInfo info = Introspector.getBeanInfo(to.getClass());
		PropertyDescriptor[] pd = info.getPropertyDescriptors();
		Object[] val = new Object[1];
		for (int i =0; i < pd.length; i ++) {
			Method reader = pd[i].getReadMethod();
			Method writer = pd[i].getWriteMethod();
			if (reader == null || writer == null) {
				continue;
			}
			Object vfrom = reader.invoke(from, null);
			Object vto = reader.invoke(to, null);
			if (vfrom == null) {
				if (vto != null) {
					val[0] = vfrom;
					writer.invoke(to, val);	
				}
			}else if (vfrom.getClass().isArray()) {
				if (!ArrayUtil.equals(vfrom, vto)) {
					val[0] = vfrom;
					writer.invoke(to, val);
				}
			}else {
				if (!vfrom.equals(vto)) {
					val[0] = vfrom;
					writer.invoke(to, val);
				}
			}
		}
	}
	
	public void delete(Class clazz, Object id) {

		PersistenceManager pm = getPersistenceManager();
		// find returns null for a missing object, so deleting an unknown id does nothing.
		Object obj = find(pm, clazz, id, false);
		if (obj != null) {
			delete(pm, obj);
		}
	}

	public void delete(Object obj) {
		delete(getPersistenceManager(), obj);
	}
	
	public void deleteAll(Object[] obj){
		if (obj != null && obj.length > 0) {
			PersistenceManager pm = getPersistenceManager();
			for (int i = 0; i < obj.length; i ++) {
				delete(pm, obj[i]);
			}
		}
	}
	
	protected void delete(PersistenceManager pm, Object obj) {
	
		try{
			// A non-persistent object is swapped for the stored instance with the same key; if
			// none exists, the exception is swallowed and nothing is deleted.
			if (!JDOHelper.isPersistent(obj)) {
				if (!(obj instanceof Persistable)) {
					throw new JDOException(
						obj.getClass() + " not PersistenceCapable!");
				}
				
				Persistable pc = (Persistable)obj;
			
				Object oid = pc.dnNewObjectIdInstance();
				if (! (oid instanceof SingleFieldId)) { 
					pc.dnCopyKeyFieldsToObjectId(oid);
				}
				obj = pm.getObjectById(oid);
			}
			pm.deletePersistent(obj);
		}catch (JDOObjectNotFoundException ex){
		}
	}
	
	protected Object find(Class clazz, Object id, boolean lock)  
	{
		return find(getPersistenceManager(), clazz, id, lock);
	}

	private Object find(PersistenceManager pm, Class clazz, Object id, boolean lock)  
	{
		if (lock) {
			throw new RuntimeException("Lock operation not supported yet!");
		}
		
		Object obj = null;
		try 
		{
			// An array id fills a new object id for clazz in the order getAllNonStaticFields
			// returns its fields, so {7, "A"} sets the first field to 7 and the second to "A".
			// Extra elements are ignored, and fields without an element keep their defaults.
			if (id != null && id.getClass().isArray()) 
			{
				EnhancementHelper helper = EnhancementHelper.getInstance();
				Object pkey = helper.newObjectIdInstance(clazz);
				Field[] fields = ClassUtil.getAllNonStaticFields(pkey.getClass());
				int len = Array.getLength(id);
				if (fields.length < len) {
					len = fields.length;	
				}
				for (int i = 0; i < len; i ++) 
				{
					if (!fields[i].isAccessible()) {
						fields[i].setAccessible(true);	
					}					
					try {
						fields[i].set(pkey, Array.get(id, i));
					}catch (IllegalAccessException ex) {
						throw new IllegalArgumentException(ex.toString());
					}
				}
				obj = pm.getObjectById(pkey);
			}else {
				obj = pm.getObjectById(clazz, id);
			}

			// The caller then gets a detached copy instead of the managed instance.
			if (obj != null && m_autoDetach) {
				//if it has been set, we shall detach it immediately
				obj = pm.detachCopy(obj);
			}
			
			return obj;

		}catch (JDOObjectNotFoundException ex){
			return null;	
		}
	}
		
	protected RecordSet doQuery(Class clazz, String name, Object args, long start, long max) 
	{	
		// A non-positive max returns an empty array of clazz without querying.
		if (max <= 0) {
			Object[] array = (Object[])Array.newInstance(clazz, 0);
			return new RecordSet(
				start, max, 0, array);
		}
		
		PersistenceManager pm = getPersistenceManager();
		Query query;
		if (name == null) {
			query = pm.newQuery(clazz);
		} else {
			query = pm.newNamedQuery(clazz, name);
		}
		
		// JDO ranges include start and exclude end, so start 20 and max 10 fetch results 20 to 29;
		// Long.MAX_VALUE means no range.
		if (max != Long.MAX_VALUE) {
			query.setRange(start, start + max);
		}
		
		Collection results;
		// args picks the execute form: null for no parameters, Object[] for positional ones, and
		// anything else is cast to a Map of named ones.
		if (args == null) {
			results = (Collection) query.execute(); 
		} else if (args instanceof Object[]) {
			results = (Collection) query.executeWithArray((Object[])args);	
		} else {
			results = (Collection) query.executeWithMap((Map)args);
		}
		Object[] obj = ArrayUtil.toArray(clazz, results);		
		if (m_autoDetach) {
			// detach copy results
			obj = ArrayUtil.toArray(clazz, pm.detachCopyAll(results));
		} else {
			obj = ArrayUtil.toArray(clazz, results);
		}	
		query.close(results);

		// Without a range, the fetched count is the total; with one, a second count(this) query
		// with the same name and arguments counts all matches.
		long total = obj.length;	
		if (max != Long.MAX_VALUE){
			if (name == null) {
				query = pm.newQuery(clazz);
			} else {
				query = pm.newNamedQuery(clazz, name);
			}
			
			query.setResult("count(this)");
			query.setUnique(true);
			
			if (args == null) {
				total = ((Number) query.execute()).longValue();		
			} else if (args instanceof Object[]) {
				total = ((Number) query.executeWithArray((Object[])args)).longValue();
			} else {
				total = ((Number) query.executeWithMap((Map)args)).longValue();
			}
		}
		
		return new RecordSet(start, max, total, obj);
	}
	
	public String escapeSQLLike(String sqlLike) {
		// Always throws IllegalStateException.
		throw new IllegalStateException("unsupported method");
	}
}
