/*
 * Builds and caches objects from XML bean definitions read from a list of URLs. refresh parses
 * each file, following imports, into BeanDefinition records keyed by id, copies inherited settings
 * from parent definitions, then eagerly creates each top-level, non-abstract, non-lazy definition.
 * Creation runs through createBean, which resolves references, nested definitions and collections
 * recursively via resolveValue and getBeanRef, instantiates by constructor or static factory
 * method, injects properties and runs the initialisation callbacks. The definition, instance and
 * class-index maps are shared state rebuilt by refresh, and the public methods synchronize on the
 * manager.
 */
package com.garlavo.savanna.common.bean;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ArrayUtil;
import com.garlavo.savanna.common.util.BeanClass;
import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.XmlUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of <code>BeanManager</code> which reads XML
 * configuration files based on a subset of the Spring XML configuration.
 * Supports beans with {@link BeanFactory}, {@link BeanNameAware}, {@link
 * BeanManagerAware} and {@link BeanInitializable} interfaces.
 *
 * @see BeanFactory
 * @see BeanNameAware
 * @see BeanManagerAware
 * @see BeanInitializable
 * @see BeanManager
 */
public class SimpleBeanManager implements BeanManager {

	//--------------------------------------------------------------------
	//	Private Members
	//--------------------------------------------------------------------

	private Logger m_log = Logger.getInstance(getClass());
	private String[] m_files;
	/**
	 * Holds top-level and nested definitions alike, since addBeanDefinition registers every bean
	 * element it parses; a later definition with the same id replaces the earlier one.
	 */
	private Map m_defs = new HashMap();		// id -> BeanDefinition
	/**
	 * Filled by createBean as soon as an object is constructed, before its properties are set; for
	 * a BeanFactory bean this stores the factory, not its product.
	 */
	private Map m_beans = new HashMap();	// id -> bean object
	/**
	 * Holds ArrayLists of ids while refresh builds it, then refresh swaps each value for a
	 * String[], which is what getBeanNames(Class) casts to.
	 */
	private Map m_beanClass = new HashMap();// className -> bean ids
	private String[] m_beanNames = new String[0];

	//--------------------------------------------------------------------
	//	Constructors
	//--------------------------------------------------------------------

    /**
     * Constructs a new SimpleBeanManager with the specified URLs
     * of the Spring XML configuration files.
     *
     * @param files URLs of the Spring configuration files
     */
	public SimpleBeanManager(String[] files) {
		m_files = files;
		refresh();
	}

	//--------------------------------------------------------------------
	//	Public Methods
	//--------------------------------------------------------------------

    /** @see BeanManager */
	public synchronized boolean isBeanDefined(String name) {
		BeanDefinition bd = (BeanDefinition)m_defs.get(name);
		// Nested anonymous or inline beans are stored with top false, so they report as undefined
		// here even though getBean can still build them by id.
		return bd != null && bd.isAbstract == false && bd.top == true;
	}

    /** @see BeanManager */
	public synchronized Object getBean(String name) {
		Object bean = m_beans.get(name);
		if (bean == null) {
			BeanDefinition bd = (BeanDefinition)m_defs.get(name);
			if (bd == null)
				throw new IllegalArgumentException("Bean not defined: " +name);
			try {
				// createBean also stores the instance in m_beans, so only the first call for a
				// definition builds it.
				bean = createBean(bd);
			} catch (Throwable th) {
				throw NestedRuntimeException.valueOf(th);
			}
		}
		if (bean instanceof BeanFactory)	// the cache keeps the factory: hand out its product
			try {
				return ((BeanFactory)bean).getObject();
			} catch (Throwable th) {
				throw NestedRuntimeException.valueOf(th);
			}
		return bean;
	}

	public synchronized String[] getBeanNames() {
		return m_beanNames;
	}

	public synchronized String[] getBeanNames(Class clazz) {
		String[] list = (String[])m_beanClass.get(clazz.getName());
		return list == null  ?  new String[0]  :  list;
	}

    /** @see BeanManager */
	public synchronized void refresh() {
		//	Load files
		m_defs.clear();
		// A file that fails to load is logged and skipped, so the remaining files still contribute
		// definitions.
		for (int n = 0; n < m_files.length; n++)
			try {
				loadBeanDefinitions(m_files[n]);
			} catch (Throwable ex) {
				m_log.error(ex);
			}

		//	Populate from parent
		Iterator i = m_defs.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			BeanDefinition bd = (BeanDefinition)entry.getValue();
			if (bd.isAbstract == true)
				continue;
			// Runs before any bean is created so inherited class names and properties are in
			// place; a missing parent throws out of refresh and out of the constructor.
			populateFromParent(bd, bd.parent);
		}

		//	Create singletons
		m_beans.clear();
		m_beanClass.clear();
		List beanNames = new ArrayList();
		i = m_defs.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			BeanDefinition bd = (BeanDefinition)entry.getValue();
			if (bd.isAbstract == true || bd.className == null)
				continue;
			// A bean may already exist here because an earlier definition pulled it in through ref
			// or depends-on; HashMap order decides which is reached first.
			if (bd.top  &&  bd.lazyInit == false  &&  m_beans.containsKey(bd.id) == false)
				try {
					createBean(bd);
				} catch (Throwable ex) {
					m_log.error("Failed to create bean definition: " +bd.id);
					m_log.error(ex);
				}
			if (bd.top) {
				beanNames.add(bd.id);
				List list = (List)m_beanClass.get(bd.className);
				if (list == null)
					m_beanClass.put(bd.className, list = new ArrayList());
				list.add(bd.id);
			}
		}
		i = m_beanClass.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			// Converted only after every id is collected, so the lists stay appendable during the
			// loop above.
			entry.setValue(((List)entry.getValue()).toArray(new String[0]));
		}
		m_beanNames = (String[])beanNames.toArray(new String[0]);
	}

	//--------------------------------------------------------------------
	//	Private Methods
	//--------------------------------------------------------------------

	private void loadBeanDefinitions(String file) throws MalformedURLException, IOException {
		m_log.info("Loading: " +file);
		Document doc = XmlUtil.load(new URL(file), true);
		Element root = doc.getDocumentElement();
		Element[] tags = XmlUtil.getChildElements(root);
		// Only the exact string "true" enables lazy loading, and the default applies to this
		// file's beans; an imported file reads its own root attribute.
		boolean lazyInit = "true".equals(root.getAttribute("default-lazy-init"));
		for (int n = 0; n < tags.length; n++) {
			Element e = tags[n];
			String tag = e.getTagName();
			if      ("import".equals(tag)) {
				String resource = e.getAttribute("resource");
				URL url = Config.getURL(resource);
				if (url == null)
					throw new IOException("File not found: " +resource);
				// Imported definitions are loaded before the remaining siblings of this file, so a
				// later bean here with the same id overrides the imported one.
				loadBeanDefinitions(url.toString());
			}
			else if ("bean"  .equals(tag)) {
				BeanDefinition bd = addBeanDefinition(e);
				bd.top = true;
				if (e.hasAttribute("lazy-init"))
					bd.lazyInit = "true".equals(e.getAttribute("lazy-init"));
				else
					bd.lazyInit = lazyInit;
			}
		}
	}

	private BeanDefinition addBeanDefinition(Element e) {
		BeanDefinition bd = new BeanDefinition();
		bd.id = XmlUtil.getAttribute(e, "id", null);
		if (bd.id == null)
			bd.id = XmlUtil.getAttribute(e, "name", null);
		// With neither id nor name, a generated UUID keeps the definition addressable in m_defs.
		if (TextUtil.isEmpty(bd.id))
			bd.id = TextUtil.createUUID();
		bd.isAbstract = "true".equals(e.getAttribute("abstract"));
		bd.parent = XmlUtil.getAttribute(e, "parent", null);
		bd.className = XmlUtil.getAttribute(e, "class", null);
		bd.factoryMethod = XmlUtil.getAttribute(e, "factory-method", null);
		bd.initMethod = XmlUtil.getAttribute(e, "init-method", null);
		bd.dependsOn = XmlUtil.getAttribute(e, "depends-on", null);
		NodeList list = e.getChildNodes();
		for (int n = 0; n < list.getLength(); n++) {
			Node node = list.item(n);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element enode = (Element)node;
			String tag = enode.getTagName();
			if     ("constructor-arg".equals(tag)) {
				if (bd.constructorArgs == null)
					bd.constructorArgs = new ArrayList();
				bd.constructorArgs.add(getDefinitionValue(enode));
			}
			else if("property"       .equals(tag)) {
				String name = XmlUtil.getAttribute(enode, "name", null);
				Object value = getDefinitionValue(enode);
				// A repeated property name keeps only the last value.
				bd.props.put(name, value);
			}
		}
		m_defs.put(bd.id, bd);
		return bd;
	}

	private Object getDefinitionValue(Element e) {
		String tag = e.getTagName();
		if ("property".equals(tag)  ||  "constructor-arg".equals(tag)) {
			Object value;
			// Lookup order is value, then ref, then idref; idref yields just the referenced id as
			// a plain string, while ref yields a BeanRef resolved later.
			if((value = XmlUtil.getAttribute(e, "value"   , null)) != null)
				return value;
			String ref =  XmlUtil.getAttribute(e, "ref"   , null);
			if (ref != null) {
				BeanRef br = new BeanRef();
				br.id = ref;
				return br;
			}
			if((value = XmlUtil.getAttribute(e, "idref"   , null)) != null)
				return value;
			// With none of those attributes the first child element carries the value, so at least
			// one child element is needed here.
			e = XmlUtil.getChildElements(e)[0];
			tag = e.getTagName();
		}
		if      ("bean" .equals(tag))
			return addBeanDefinition(e);
		else if ("value".equals(tag))
			return XmlUtil.getInnerText(e).trim();
		else if ("list" .equals(tag)  ||  "set"    .equals(tag)) {
			List list = new ArrayList();
			Element[] es = XmlUtil.getChildElements(e);
			for (int n = 0; n < es.length; n++)
				list.add(getDefinitionValue(es[n]));
			return list;
		}
		else if ("props".equals(tag)  ||  "map"    .equals(tag)) {
			Map props;
			// props builds a Properties and map a HashMap; each entry takes its key attribute and
			// either its trimmed text or, if it has a child element, that element's resolved
			// definition.
			if ("map".equals(tag))
				props = new HashMap();
			else
				props = new Properties();
			Element[] es = XmlUtil.getChildElements(e);
			for (int n = 0; n < es.length; n++) {
				String key = es[n].getAttribute("key");
				Element[] children = XmlUtil.getChildElements(es[n]);
				if (children.length == 0)
					props.put(key, XmlUtil.getInnerText(es[n]).trim());
				else
					props.put(key, getDefinitionValue(children[0]));
			}
			return props;
		}
		// Unrecognised tags give a null value.
		return null;
	}

	private void populateFromParent(BeanDefinition bd, String parent) {
		if (parent == null)
			return;
		BeanDefinition oParent = (BeanDefinition)m_defs.get(parent);
		if (oParent == null)
			throw new IllegalArgumentException("Parent not found: " +parent);
		// Only className, dependsOn and properties are inherited; constructor args, factory method
		// and init method are not. The child's own values win, and the walk continues up the
		// parent chain, so with C -> B -> A a property set in both B and A takes B's value.
		if (bd.className == null)
			bd.className = oParent.className;
		if (bd.dependsOn == null)
			bd.dependsOn = oParent.dependsOn;
		Iterator i = oParent.props.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			if (bd.props.containsKey(entry.getKey()) == false)
				bd.props.put(entry.getKey(), entry.getValue());
		}
		if (oParent.parent != null)
			populateFromParent(bd, oParent.parent);
	}

	private Object createBean(BeanDefinition bd)
	throws Throwable {
		if (bd.className == null)
			throw new IllegalArgumentException("Bean class not defined for " +bd.id);

		if (bd.dependsOn != null)
			getBean(bd.dependsOn);

		Class[] cargs = null;
		if (bd.constructorArgs != null) {
			cargs = new Class[bd.constructorArgs.size()];
			for (int n = 0; n < bd.constructorArgs.size(); n++) {
				Object value = resolveValue(bd.constructorArgs.get(n));
				// The resolved value is written back into the definition, so a later createBean of
				// the same definition reuses it rather than resolving again.
				bd.constructorArgs.set(n, value);
				// Runtime classes of the resolved values form the signature used to pick a factory
				// method or constructor.
				cargs[n] = value == null  ?  null  :  value.getClass();
			}
		}
		Class clazz = Class.forName(bd.className);
		Object obj;
		if (bd.factoryMethod != null) {
			Method m = ClassUtil.resolveMethod(clazz, bd.factoryMethod, cargs);
			Object args[] = new Object[cargs == null  ?  0  :  cargs.length];
			cargs = m.getParameterTypes();
			for (int n = 0; n < args.length; n++) {
				Object val = bd.constructorArgs.get(n);
				args[n] = BeanUtil.valueOf(val, cargs[n]);
			}
			// Invoked with a null target, so the factory method must be static on the bean class.
			obj = m.invoke(null, args);
		}
		else if (cargs != null) {
			Constructor[] cs = clazz.getConstructors();
			Constructor c1 = null;
			Constructor c2 = null;
			for (int n = 0; n < cs.length; n++) {
				Constructor c = cs[n];
				// An exact match of parameter types wins; otherwise the first public constructor
				// of the same arity is used, so with a String argument and only a (int)
				// constructor, that constructor is chosen and the value goes through
				// BeanUtil.valueOf with int as the target type.
				if (c.getParameterTypes().length == cargs.length)
					if (ArrayUtil.equals(cargs, c.getParameterTypes()) == true)
						c1 = c;
					else if (c2 == null)
						c2 = c;
			}
			if (c1 == null)
				c1 = c2;
			if (c1 == null)
				throw new NoSuchMethodException("No constructor for " +bd.className+ " (id=" +bd.id+ ")");
			Object args[] = new Object[cargs.length];
			cargs = c1.getParameterTypes();
			for (int n = 0; n < args.length; n++) {
				Object val = bd.constructorArgs.get(n);
				args[n] = BeanUtil.valueOf(val, cargs[n]);
			}
			obj = c1.newInstance(args);
		}
		else 
			obj = clazz.newInstance();
		// Registered before properties are injected, so a property that refers back to this bean
		// finds it in getBeanRef instead of recursing into createBean again.
		m_beans.put(bd.id, obj);

		if (obj instanceof BeanManagerAware)
			((BeanManagerAware) obj).setBeanManager(this);	
		if (obj instanceof BeanNameAware)
			((BeanNameAware) obj).setBeanName(bd.id);

		// A factory method may return null, in which case property injection is skipped.
		if (obj != null) {
			BeanClass beanClass = new BeanClass(clazz);
			Iterator p = bd.props.entrySet().iterator();
			while (p.hasNext()) {
				Map.Entry prop = (Map.Entry)p.next();
				String field = (String)prop.getKey();
				beanClass.setValue(obj, field, resolveValue(prop.getValue()));
			}
		}

		if (obj instanceof BeanInitializable)
			((BeanInitializable)obj).beanInitialize();
		if (bd.initMethod != null) {
			// Looks up a public no-argument method, inherited ones included.
			Method m = clazz.getMethod(bd.initMethod, null);
			m.invoke(obj, null);
		}

		if (obj instanceof BeanFactory)
			obj = ((BeanFactory)obj).getObject();
		return obj;
	}

	private Object resolveValue(Object value)
	throws Throwable {
		if (value instanceof BeanRef)
			value = getBeanRef((BeanRef)value);
		if (value instanceof BeanDefinition)
			value = createBean((BeanDefinition)value);
		if (value instanceof BeanFactory)
			value = ((BeanFactory)value).getObject();
		// Lists and maps are resolved in place, element by element, so nested refs and beans
		// inside collections are built as well.
		if (value instanceof List) {
			List list = (List)value;
			for (int n = 0; n < list.size(); n++)
				list.set(n, resolveValue(list.get(n)));
		}
		else if (value instanceof Map) {
			Iterator i = ((Map)value).entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry)i.next();
				entry.setValue(resolveValue(entry.getValue()));
			}
		}
		return value;
	}

	private Object getBeanRef(BeanRef ref)
	throws Throwable {
		BeanDefinition bd = (BeanDefinition)m_defs.get(ref.id);
		if (bd == null)
			throw new IllegalArgumentException("Referenced bean not found: " +ref.id);
		// The definition must exist even when an instance is already cached.
		Object obj = m_beans.get(ref.id);
		if (obj != null)
			return obj;
		return createBean(bd);
	}

	//--------------------------------------------------------------------
	//	Private Classes
	//--------------------------------------------------------------------

	private static class BeanRef {
		/**
		 * Marks a ref value so it is looked up as a bean instead of being used as a literal
		 * string.
		 */
		private String id;
	}

	private static class BeanDefinition {
		private String id;
		private String parent;
		private String className;
		private String factoryMethod;
		private String dependsOn;
		private String initMethod;
		private List   constructorArgs;
		private boolean isAbstract = false;
		/**
		 * True only for bean elements directly under the root of a loaded file; it controls eager
		 * creation and listing in getBeanNames.
		 */
		private boolean top = false;
		private boolean lazyInit = false;
		private Map    props = new HashMap();
	}
}
