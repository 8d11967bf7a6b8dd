package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.io.FilePattern;
import com.garlavo.savanna.common.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** This class contains many useful class operation methods. */
public class ClassUtil {

    private ClassUtil() {
    }

    /**
     * It returns a java language specification compliant name of the class It
     * handles multi-dimensional arrays and primitive types
     * 
     * @param clazz
     * @return the class name
     */
    public static String getName(Class clazz) {
        // Produces source-style names, e.g. int[][] gives "int[][]" rather than "[[I". The
        // suffixes are collected first and the element name is inserted in front.
        StringBuffer buf = new StringBuffer();
        while (clazz.isArray()) {
            buf.append("[]");
            clazz = clazz.getComponentType();
        }
        String name = clazz.getName();
        return buf.insert(0, name).toString();
    }

    /**
     * It returns a java language specification compliant name of the class It
     * handles multi-dimensional arrays and primitive types
     * 
     * @param clazz
     * @return the class simple name
     */
    public static String getShortName(Class clazz) {
        StringBuffer buf = new StringBuffer();
        while (clazz.isArray()) {
            buf.append("[]");
            clazz = clazz.getComponentType();
        }
        String name = clazz.getName();
        int dotIndex = name.lastIndexOf('.');
        // Only '.' is split, so nested classes keep "Outer$Inner", and classes with no package
        // keep their full name.
        return buf.insert(0, dotIndex > 0 ? name.substring(dotIndex + 1) : name).toString();
    }

    /**
     * A utility to check the equality of two objects. It check if value1 equals
     * value2 only when value1 is not null.
     * 
     * @param value1
     * @param value2
     * @return true if the values are equal
     */
    public static boolean equals(Object value1, Object value2) {
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    /**
     * @param obj
     * @return the hashcode of the object if it's non-null, 0 otherwise.
     */
    public static int hashCode(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * It resolves the name of class in java language specification to the class
     * loaded in JVM.
     * 
     * @param name
     * @return the class
     */
    public static Class resolveClass(String name) {
        return resolveClass(name,null);
    }
    
    /**
     * It resolves the name of class in java language specification to the class
     * loaded in JVM.
     * 
     * @param name
     * @return the class
     */
    @SuppressWarnings("unchecked")
    public static Class resolveClass(String name, ClassLoader cl) {
        if ("int".equals(name))
            return Integer.TYPE;
        if ("long".equals(name))
            return Long.TYPE;
        if ("short".equals(name))
            return Short.TYPE;
        if ("double".equals(name))
            return Double.TYPE;
        if ("float".equals(name))
            return Float.TYPE;
        if ("boolean".equals(name))
            return Boolean.TYPE;
        if ("byte".equals(name))
            return Byte.TYPE;
        if ("char".equals(name))
            return Character.TYPE;
        // Array names are resolved one "[]" at a time. "int[][]" resolves "int[]", then "int", and
        // each level takes the class of a zero-length array. Primitives are checked first so these
        // base cases work.
        if (name.endsWith("[]")){
            name = name.substring(0, name.length() - 2);            
            return Array.newInstance(resolveClass(name,cl), 0).getClass();
        }
        // A null loader falls back to the loader of ClassUtil. The class is also initialized.
        if (cl == null) cl = ClassUtil.class.getClassLoader();
        try {
            return Class.forName(name, true, cl);
        }
        catch (ClassNotFoundException ex) {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * It find the specified method in the given class. This method will check
     * the parameter types of the method and falls back to a method with the
     * same number of parameters.
     * 
     * @param clazz
     * @param method
     * @param args
     * @return the method
     * @throws NoSuchMethodException
     */
    public static Method resolveMethod(Class clazz, String method, Class[] args)
            throws NoSuchMethodException {
        // Only methods declared on this class are considered. An exact parameter-type match wins.
        // Otherwise any same-named method with the same argument count is used, and when several
        // exist the JVM's declared-method order, which is unspecified, decides which one.
        Method[] ms = clazz.getDeclaredMethods();
        Method m1 = null;
        Method m2 = null;
        for (int n = 0; n < ms.length; n++) {
            Method m = ms[n];
            if (m.getName().equals(method)
                    && m.getParameterTypes().length == args.length) {
                if (ArrayUtil.equals(args, m.getParameterTypes()))
                    m1 = m;
                else
                    m2 = m;
            }
        }
        if (m1 == null)
            m1 = m2;
        // Superclasses are searched only when this class has no candidate at all. Object is never
        // searched.
        if (m1 == null && clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class)
            m1 = resolveMethod(clazz.getSuperclass(), method, args);
        if (m1 == null) {
            throw new NoSuchMethodException(clazz.getName() + "." + method);
        }
        return m1;
    }

    /**
     * @param clazz
     *            the class in which to search the interfaces
     * @return all the interfaces of the given class
     */
    public static Class[] getAllInterfaces(Class clazz) {
        Set set = new HashSet();
        getAllInterfaces(set, clazz);
        return (Class[]) set.toArray(new Class[set.size()]);
    }

    private static void getAllInterfaces(Set set, Class clazz) {
        if (clazz != null) {
            Class[] list = clazz.getInterfaces();
            for (int n = 0; n < list.length; n++) {
                if (list[n].isInterface())
                    set.add(list[n]);
            }
            // Collects only the interfaces each class in the hierarchy names directly.
            // Superinterfaces of those interfaces are not added. The set drops duplicates and has
            // no defined order.
            getAllInterfaces(set, clazz.getSuperclass());
        }
    }

    /**
     * Return the specific field object of a class.
     * 
     * @param clazz
     *            the interested class
     * @param field
     *            the name of the field
     * @return The field object
     */
    public static Field getField(Class clazz, String field) {
        try {
            // Only the class's own fields are looked up, not inherited ones. So getFieldValue and
            // setFieldValue fail for a field declared in a superclass.
            return clazz.getDeclaredField(field);
        }
        catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * This method takes a field name and evaluate it against the given object.
     * 
     * @param obj
     * @param field
     * @return the result of evaluate the field.
     */
    public static Object getFieldValue(Object obj, String field) {
        // A null object reads as null instead of failing.
        if (obj == null)
            return null;
        try {
            Field f = getField(obj.getClass(), field);
            // Makes private fields readable and writable.
            if (!f.isAccessible())
                f.setAccessible(true);
            return f.get(obj);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Error ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new NestedRuntimeException(ex);
        }

    }

    /**
     * This method sets the value of the named field on the given object.
     * 
     * @param obj
     * @param field
     * @param value
     */
    public static void setFieldValue(Object obj,
                                     String field,
                                     Object value) {
        // Setting a field on a null object does nothing.
        if (obj == null)
            return;
        try {
            Field f = getField(obj.getClass(), field);
            if (!f.isAccessible())
                f.setAccessible(true);
            f.set(obj, value);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Error ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Get all the fields of a class. This is helpful when you are try to find
     * all kinds of declared field
     * 
     * @param clazz
     * @return all the declared field off this class
     */
    public static Field[] getAllFields(Class clazz) {
        List list = new ArrayList();
        for (Class cl = clazz; cl != Object.class; cl = cl.getSuperclass()) {
            Field[] fields = cl.getDeclaredFields();
            for (int n = 0; n < fields.length; n++) {
                // Every field of clazz itself is kept. A superclass or interface field is skipped
                // when a field of the same name is already listed, so the subclass's field shadows
                // it.
                if (cl == clazz || !checkExist(fields[n], list))
                    list.add(fields[n]);
            }
            Class[] intf = cl.getInterfaces();
            for (int k = 0; k < intf.length; k++) {
                fields = intf[k].getDeclaredFields();
                for (int n = 0; n < fields.length; n++) {
                    if (!checkExist(fields[n], list))
                        list.add(fields[n]);
                }
            }
        }
        return (Field[]) list.toArray(new Field[list.size()]);
    }

    /**
     * Fields match by name only; declaring class and type are ignored.
     */
    private static boolean checkExist(Field f, List list) {
        if (list == null || list.isEmpty())
            return false;
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Field fTmp = (Field) itr.next();
            if (f.getName().equals(fTmp.getName()))
                return true;
        }
        return false;
    }

    /**
     * Get all the non-static declared fields of a class.
     * 
     * @param clazz
     * @return all the non-static declared field off this class
     */
    public static Field[] getAllNonStaticFields(Class clazz) {
        List list = new ArrayList();
        for (Class cl = clazz; cl != Object.class; cl = cl.getSuperclass()) {
            Field[] fields = cl.getDeclaredFields();
            for (int n = 0; n < fields.length; n++) {
                // Static fields are left out. Interface fields are never visited here, unlike
                // getAllFields.
                if (Modifier.isStatic(fields[n].getModifiers()))
                    continue;
                if (cl == clazz || !checkExist(fields[n], list))
                    list.add(fields[n]);
            }
        }
        return (Field[]) list.toArray(new Field[list.size()]);
    }

    /**
     * Get all the methods for a class, with private methods and methods from
     * all the super-classes.
     * 
     * @param clazz
     * @return all the methods
     */
    public static Method[] getAllMethods(Class clazz) {
        List list = new ArrayList();
        // There is no de-duplication, so an overridden method appears once per declaring class.
        // The null check ends the walk for interfaces and primitives.
        for (Class cl = clazz; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            Method[] methods = cl.getDeclaredMethods();
            for (int n = 0; n < methods.length; n++) {
                list.add(methods[n]);
            }
        }
        return (Method[]) list.toArray(new Method[list.size()]);
    }

    /**
     * Invoke a method of the given object
     * 
     * @param obj
     * @param method
     * @param clazz
     * @param args
     * @return the result of the method
     */
    public static Object invokeMethod(Object obj, String method, Class[] clazz,
            Object[] args) {
        // Null types and null arguments both mean a no-argument call.
        if (clazz == null)
            clazz = new Class[0];
        if (args == null) {
            args = new Object[0];
        }
        try {
            // Looks up only methods declared on the runtime class itself, not inherited ones.
            Method m = obj.getClass().getDeclaredMethod(method, clazz);
            if (!m.isAccessible())
                m.setAccessible(true);
            return m.invoke(obj, args);
        }
        catch (InvocationTargetException te) {
            // Nests the exception thrown by the invoked method itself, not the
            // InvocationTargetException around it.
            throw new NestedRuntimeException(te.getTargetException());
        }
        catch (NoSuchMethodException e) {
            throw new NestedRuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new NestedRuntimeException(e);
        }
    }

    /**
     * Methods match by name and parameter types; return type is ignored.
     */
    private static boolean checkExist(Method m, List list) {
        if (list == null || list.isEmpty())
            return false;
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Method mTmp = (Method) itr.next();
            if (m.getName().equals(mTmp.getName())
                    && m.getParameterTypes().length == mTmp
                            .getParameterTypes().length
                    && ArrayUtil.equals(mTmp.getParameterTypes(), m
                            .getParameterTypes()))
                return true;
        }
        return false;
    }

    /**
     * Get all the public methods for the given class, with all the methods from
     * all the super-classes.
     * 
     * @param clazz
     *            the interested class
     * @return all the public methods
     */
    public static Method[] getAllPublicMethods(Class clazz) {
        List list = new ArrayList();
        for (Class cl = clazz; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            // getMethods already includes inherited public methods, Object's among them. The
            // methods of clazz are all kept, and those from superclasses are added only when no
            // method with the same signature is listed yet.
            Method[] methods = cl.getMethods();
            for (int n = 0; n < methods.length; n++) {
                if (cl == clazz || !checkExist(methods[n], list))
                    list.add(methods[n]);
            }
        }
        return (Method[]) list.toArray(new Method[list.size()]);
    }

    /**
     * This method will search the file(s) in the classpath. The file pattern is
     * the same as {@link FilePattern}. The search result contains all of the
     * files in all of the classpaths.
     * 
     * @param file
     * @return all of the matched files
     * @throws IOException
     */
    public static URL[] getResources(String file) throws IOException {
        // use class loader to find the resource
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return getResources(file,cl);
    }

    /**
     * Scans the given class loader for resources matching a given file pattern.
     * @param file
     * @param cl
     * @return An array of URLs matching given pattern
     * @throws IOException
     */
    public static URL[] getResources(String file, ClassLoader cl)
            throws IOException {
        // A null pattern yields an empty array rather than an exception.
        if (file == null) {
            return new URL[0];
        }
        // Remove the leading / from the file name.
        if (file.startsWith("/")) {
            file = file.substring(1);
        }
        // create a full file pattern
        FilePattern pattern = new FilePattern(file);
        // get the root
        int starIndex = file.indexOf('*');
        int questionIndex = file.indexOf('?');
        String root;
        if (starIndex < 0 && questionIndex < 0) {
            // no pattern, then the file is a full absolute file
            root = file;
        }
        else {
            // there is pattern, get the possible set or root
            if ((questionIndex != -1)
                    && (starIndex < 0 || starIndex >= questionIndex)) {
                starIndex = questionIndex;
            }
            int slashIndex = file.lastIndexOf('/', starIndex);
            root = file.substring(0, slashIndex < 0 ? 0 : slashIndex);
        }

        // search for any root with matching files
        List list = new ArrayList();
        // One URL comes back per classpath entry that contains root, so matches from every jar and
        // directory are collected.
        Enumeration e = cl.getResources(root);
        while (e.hasMoreElements()) {
            URL url = (URL) e.nextElement();
            try {
                if (url.getProtocol().equals("jar")) {
                    searchJar(list, url, pattern);
                }
                else if (url.getProtocol().equals("file")) {
                    String path = UrlUtil.decode(url.getFile());
                    // Strips root off the end of the entry path to get the classpath base. For
                    // example "/app/classes/com/x/" (19 chars) with root "com/x" gives 19 - 5 - 1
                    // for the trailing slash = 13, which is "/app/classes/".
                    if (path.length() > root.length()) {
                        int len = path.length() - root.length();
                        if (path.endsWith("/") && !root.endsWith("/"))
                            len--;
                        path = path.substring(0, len);
                    }
                    searchFile(list, url, path, pattern);
                }
            }
            catch (IOException ex) {
                Logger log = Logger.getInstance(ClassUtil.class);
                log.error("Error loading " + url);
                log.error(ex);
            }
        }
        return (URL[]) list.toArray(new URL[list.size()]);
    }

    private static void searchFile(List list, URL url, String path,
            FilePattern pattern) throws IOException {

        File f = new File(UrlUtil.decode(url.getFile()));
        if (f.exists() && f.canRead()) {
            if (f.isFile()) {
                // matches?
                url = f.toURL();
                String file = url.getFile();
                // Paths are made relative to the classpath base before matching, so the pattern
                // sees names like "com/x/a1.xml".
                if (file.length() > path.length())
                    file = file.substring(path.length());
                if (pattern.matches(file)) {
                    list.add(url);
                }
            }
            else if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (int n = 0; n < files.length; n++) {
                    searchFile(list, files[n].toURL(), path, pattern);
                }
            }
        }
    }

    private static void searchJar(List list, URL url, FilePattern pattern)
            throws IOException {
        // format is file:/foo/bar.jar!/meh.class
        // decode so we can use File
        String name = UrlUtil.decode(url.getFile());
        // find the '!'
        int k = name.lastIndexOf('!');
        if (k < 0)
            return;
        url = new URL(name.substring(0, k));
        File f = new File(url.getFile());
        if (!f.exists() || !f.canRead() || !f.isFile())
            return;
        ZipFile zip = new ZipFile(f, ZipFile.OPEN_READ);
        try {
            Enumeration e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String entryName = entry.getName();
                // do a test and eliminate directories
                if (!entry.isDirectory() && pattern.matches(entryName)) {
                    // Rebuilds a jar: URL of the form jar:<jar file url>!/<entry>.
                    list.add(new URL("jar", "", url + "!/" + entryName));
                }
            }
        }
        finally {
            zip.close();
        }
    }

    /** Test if a given class is a primitive wrapper class. */
    public static boolean isPrimitiveWrapper(Class clazz) {
        return (clazz == Integer.class
                || clazz == Long.class
                || clazz == Double.class
                || clazz == Float.class
                || clazz == Character.class
                || clazz == Short.class
                || clazz == Boolean.class || clazz == Byte.class);
    }

    /**
     * @return if the given throwable is thrown by the method. It will take care
     *         of the exception types by the method.
     * 
     * @param method
     * @param th
     * @return if the throwable is thrown by the method
     */
    public static boolean isThrown(Method method, Throwable th) {
        // Errors and runtime exceptions count as thrown by any method. A checked throwable counts
        // only when it is an instance of a declared exception type.
        if ((th instanceof Error) || (th instanceof RuntimeException))
            return true;
        if (th == null || method == null)
            return false;
        Class[] tlist = method.getExceptionTypes();
        for (int n = 0; tlist != null && n < tlist.length; n++) {
            if (tlist[n].isInstance(th))
                return true;
        }
        return false;
    }

    /**
     * @param shortName
     * @return the string with the first character capitalized.
     */
    public static String capitalize(String shortName) {
        // Null and empty strings are returned unchanged.
        if (TextUtil.isEmpty(shortName))
            return shortName;
        return String.valueOf(shortName.charAt(0)).toUpperCase()
                + shortName.substring(1);
    }
}
