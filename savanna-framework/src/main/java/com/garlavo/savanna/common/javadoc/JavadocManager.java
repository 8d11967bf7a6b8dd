package com.garlavo.savanna.common.javadoc;

import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton to manage javadocs.
 */
public class JavadocManager implements ApplicationEventListener
{
    /**
     * Instance of this singleton.
     */
    private static JavadocManager m_singleton = new JavadocManager();

    /**
     * Class javadocs keyed by full class name.
     */
    private Map m_classMap = new HashMap();

    /**
     * Method javadocs keyed by class name and method name.
     */
    private Map m_methodMap = new HashMap();

    /**
     * Load javadocs from a resource.
     */
    private JavadocLoader m_loader = new XmlJavadocLoader();

    /**
     * Runs at class initialization through the static singleton field. Instance fields are set
     * before this body runs, so m_loader is ready.
     */
    private JavadocManager()
    {
        loadDocs();
    }

    /**
     * Access singleton.
     *
     * @return The singleton instance.
     */
    public static JavadocManager getInstance()
    {
        return m_singleton;
    }

    /**
     * Add a javadoc class for inclusion in the set.
     *
     * @param doc Javadoc to add.
     */
    protected void addDoc(ClassJavadoc doc)
    {
        m_classMap.put(doc.getClassName(), doc);
        // Methods are keyed "class.method", so overloads share one key and the last one added
        // wins.
        for (int m = 0; m < doc.getMethods().length; m++)
            m_methodMap.put(doc.getClassName() + "." + doc.getMethods()[m].getName(), doc.getMethods()[m]);
    }

    /**
     * Scan resources and create a list of javadoc instances.
     */
    private void loadDocs()
    {
        // The loader fills the class map. The method map is then rebuilt from the class map's
        // keys.
        m_classMap.clear();
        m_loader.loadJavadocs(m_classMap);
        m_methodMap.clear();
        for (Iterator i = m_classMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            MethodJavadoc[] methods = ((ClassJavadoc) entry.getValue()).getMethods();
            for (int m = 0; m < methods.length; m++)
                m_methodMap.put(entry.getKey() + "." + methods[m].getName(), methods[m]);
        }
    }

    /**
     * Get the javadoc associated with a class.
     *
     * @param clazz Full class name.
     * @return Found javadocs or <code>null</code> if the class is not found.
     */
    public ClassJavadoc getClassDoc(String clazz)
    {
        return (ClassJavadoc) m_classMap.get(clazz);
    }

    /**
     * Find a method javadoc from the fully qualified method name.
     *
     * @param method Method in a declared class.
     * @return Javadoc corresponding to <code>method</code> or <code>null</code> if no javadoc
     *         was found.
     */
    public MethodJavadoc getMethodDoc(Method method)
    {
        Class clazz = method.getDeclaringClass();
        // The declaring class is used, so an inherited method is found under the class that
        // declares it, e.g. "java.lang.Object.toString".
        String name = clazz.getName() + "." + method.getName();
        return (MethodJavadoc) m_methodMap.get(name);
    }

    public void onApplicationEvent(ApplicationEvent event)
    {
        // A refresh clears and reloads both maps. Other events are ignored.
        if (event.isRefresh()) {
            loadDocs();
        }
    }
}
