/*
 * Reflective JavaBean helpers: comparing, blank-checking, cloning and copying beans, converting
 * values between types, sorting and grouping bean arrays, nesting flat path maps and rendering
 * beans as text. Every bean operation starts from getPropertyDescriptors and walks the read and
 * write methods it returns. The copy overloads handle bean-to-bean, bean-to-map and map-to-bean
 * transfers, and the values they move pass through valueOf. valueOf picks a conversion by target
 * type and, when none of its rules applies, falls back to a registered PropertyEditor or a
 * one-argument constructor. valueOf2 unwraps single-entry maps and collections before converting
 * arrays or building beans from maps.
 */
package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.logger.Logger;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Util methods that manipulating JavaBeans.
 */
public class BeanUtil {
    /**
     * Finds an HH:mm:ss time anywhere in a date string; the Date branch of valueOf uses group 1 to
     * add the time of day that the locale's SHORT date parse does not keep.
     */
    private static Pattern timePattern = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d)");
    /**
     * SimpleDateFormat is not thread-safe, so valueOf only uses these shared formatters inside a
     * block synchronized on defaultDateTimeFormat.
     */
    private static DateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat defaultDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        // loading it registers the PropertyEditor of java.net.URL (${VAR} expanded)
        new UrlPropertyEditor();
    }

    /**
     * Private so the class serves only as a holder of static helpers and cannot be instantiated
     * from outside.
     */
    private BeanUtil() {
    }

    /**
     * Resolves a message key through TextUtil with a null first argument; a Class argument is
     * replaced by its name, so a message shows java.util.Date rather than the "class
     * java.util.Date" that Class.toString would give.
     */
    private static String getMessage(String key, Object args) {
        if ( args instanceof Class ) {
            args = ((Class)args).getName();
        }

        return TextUtil.lookup(null, key, args);
    }

    /**
     * Two nulls are the same and one null is not; objects of different runtime classes, even
     * subclass and superclass, are never the same. Strings and primitive wrappers compare with
     * equals. Otherwise every readable property must be equal, except one named id and array-typed
     * ones. So two records that differ only in id count as the same. Checked reflection failures
     * are wrapped in NestedRuntimeException.
     */
    public static boolean isSame(Object bean1, Object bean2) {
        if ( bean1 == null || bean2 == null ) {
            return bean1 == bean2;
        }
        if ( !bean1.getClass().equals(bean2.getClass()) ) {
            return false;
        }

        if ( (bean1 instanceof String) || ClassUtil.isPrimitiveWrapper(bean1.getClass()) ) {
            return bean1.equals(bean2);
        }

        try {
            PropertyDescriptor[] pds = getPropertyDescriptors(bean1.getClass());
            for ( int n = 0; n < pds.length; n++ ) {
                // Arrays are skipped because their equals compares references only, and id is
                // skipped so persistent identity does not count.
                if ( pds[n].getName().equals("id") || pds[n].getPropertyType().isArray() ) continue;

                Method m = pds[n].getReadMethod();
                if ( m == null ) continue;

                // A null argument array makes invoke call the no-argument getter.
                Object v1 = m.invoke(bean1, null);
                Object v2 = m.invoke(bean2, null);
                if ( v1 == null ) {
                    if (v2 != null) {
                        return false;
                    }
                }
                else if ( !v1.equals(v2) ) {
                    return false;
                }
            }
            return true;
        }
        catch ( RuntimeException ex ) {
            throw ex;
        }
        catch ( Exception ex ) {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * True when bean is null or when every readable String property is null or blank by
     * StringUtils.isBlank. Properties of any other type are ignored, so a bean whose only set
     * fields are ints or dates still counts as blank.
     */
    public static boolean isBlank(Object bean) {
        if ( bean == null ) return true;

        try {
            PropertyDescriptor[] pds = getPropertyDescriptors(bean.getClass());
            for ( int n = 0; n < pds.length; n++ ) {
                Method m = pds[n].getReadMethod();
                if ( m == null ) continue;

                Object v = m.invoke(bean, null);
                if ( v == null ) continue;

                if ( v instanceof String ) {
                    if ( !StringUtils.isBlank((String)v) ) return false;
                }
            }
            return true;
        }
        catch ( RuntimeException ex ) {
            throw ex;
        }
        catch ( Exception ex ) {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Shallow clone.
     * <p/>
     * A new instance will be created, and all read-write properties of the
     * specific object will be copied to the cloned object.
     *
     * @param obj Bean object to clone.
     * @return the clone of the specified object.
     * @throws IllegalStateException if the bean could not be instantiated
     *                               or copied.
     */
    public static Object clone(Object obj) {
        try {
            if (obj == null) return null;
            // Needs an accessible no-argument constructor; a failure here, like a failure inside
            // copy, is logged and turned into IllegalStateException by the catch below.
            Object to = obj.getClass().newInstance();
            copy(obj, to);
            return to;
        }
        catch (Throwable th) {
            Logger.getInstance(BeanUtil.class).error(th);
            String e = getMessage("error.clone.bean", obj.getClass());
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bean-to-bean copy with no locale, so the number and date conversions in valueOf take their
     * locale-free paths.
     */
    public static Object copy(Object from, Object to) {
        return copy(from, to, null);
    }

    /**
     * Dispatches on the argument kinds: a Map source goes to the map-to-bean overload, a Map
     * target goes to bean-to-map, and otherwise each writable property of to is filled from the
     * same-named property of from. Property types may differ and are reconciled by valueOf. When
     * either argument is null, to is returned untouched.
     */
    public static Object copy(Object from, Object to, Locale locale) {
        if (to == null || from == null) return to;

        if (from instanceof Map) {
            copy((Map) from, to, locale);
        }
        else if (to instanceof Map) {
            copy(from, (Map) to, locale);
        }
        else {
            // Matching is by name only, in a nested scan, so the cost grows with the product of
            // the two descriptor counts.
            PropertyDescriptor[] pdf = getPropertyDescriptors(from.getClass());
            PropertyDescriptor[] pdt = getPropertyDescriptors(to.getClass());

            // One argument array is reused for every setter call.
            Object[] arg = new Object[1];
            for (int n = 0; n < pdt.length; n++) {
                // Read-only target properties, including class, are skipped.
                Method mt = pdt[n].getWriteMethod();
                if (mt == null) continue;

                String tname = pdt[n].getName();
                Class type = pdt[n].getPropertyType();
                for (int k = 0; k < pdf.length; k++) {
                    if (pdf[k].getName().equals(tname)) {
                        Method mf = pdf[k].getReadMethod();
                        Field f = null;
                        Object val = null;
                        if (mf == null) {
                            // No getter: fall back to the field itself, plain or "m_"-prefixed.
                            Class clazz = from.getClass();
                            try {
                                // getDeclaredField sees only fields declared on from's own class,
                                // not inherited ones.
                                f = clazz.getDeclaredField(tname);
                            }
                            catch (NoSuchFieldException ex) {
                            }
                            if (f == null) {
                                try {
                                    f = clazz.getDeclaredField("m_" + tname);
                                }
                                catch (NoSuchFieldException ex) {
                                }
                            }

                            // With neither field present, nothing is read and the property stays
                            // as it was in to.
                            if (f == null) continue;

                            // A private field must be made accessible first, or Field.get throws
                            // IllegalAccessException.
                            if (!f.isAccessible()) {
                                f.setAccessible(true);
                            }
                        }

                        try {
                            if (mf == null) {
                                val = f.get(from);
                            }
                            else {
                                val = mf.invoke(from, null);
                            }
                            val = valueOf(val, type, locale);
                            arg[0] = valueOf(val, type, locale);
                            // After a successful set, break ends the search for this target
                            // property.
                            mt.invoke(to, arg);
                            break;
                        }
                        catch (IllegalAccessException ex) {
                            // An inaccessible getter, field or setter just leaves this property
                            // uncopied.
                            break;
                        }
                        catch (InvocationTargetException ex) {
                            // A getter or setter that threw is logged and the copy moves on to the
                            // next property.
                            Logger.getInstance(BeanUtil.class).error(ex);
                            break;
                        }
                        catch (RuntimeException re) {
                            // Conversion failures from valueOf abort the whole copy after logging
                            // the value and type; properties already set stay set in to.
                            Logger.getInstance(BeanUtil.class).error("Failed to convert value [" + val + "] to type " + type.getName());
                            throw re;
                        }
                    }
                }
            }
        }
        return to;
    }

    /**
     * Wraps Introspector.getBeanInfo, whose descriptors include the class property from getClass;
     * callers skip it by name where needed. An introspection failure is logged and raised as
     * IllegalArgumentException with a looked-up message naming the class.
     */
    public static PropertyDescriptor[] getPropertyDescriptors(Class type) {
        try {
            BeanInfo bi = Introspector.getBeanInfo(type);
            return bi.getPropertyDescriptors();
        }
        catch (IntrospectionException ex) {
            Logger.getInstance(BeanUtil.class).error(ex);
            String e = getMessage("error.bean.inspect", type);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A Map source is merged with putAll as is. Otherwise each readable property except class is
     * put under its name. Where the target already holds a non-null value for that key, the new
     * value is converted to that value's class. For example, an existing Integer 0 under age turns
     * a getter's String "42" into Integer 42. Missing or null entries take the raw value.
     */
    public static Map copy(Object from, Map to, Locale locale) {
        if (from == null || to == null) return to;

        if (from instanceof Map) {
            to.putAll((Map) from);
        }
        else {
            PropertyDescriptor[] pd = getPropertyDescriptors(from.getClass());
            for (int n = 0; n < pd.length; n++) {
                if ("class".equals(pd[n].getName())) {
                    continue;
                }

                Method m = pd[n].getReadMethod();
                if (m == null) continue;

                try {
                    Object val = m.invoke(from, null);
                    Object old = to.get(pd[n].getName());
                    if (old != null) {
                        // Conversion errors are not caught here and propagate out of copy.
                        val = valueOf(val, old.getClass(), locale);
                    }
                    to.put(pd[n].getName(), val);
                }
                catch (IllegalAccessException ex) {
                }
                catch (InvocationTargetException ex) {
                    Logger.getInstance(BeanUtil.class).error(ex);
                }
            }
        }
        return to;
    }

    /**
     * Defaults: no locale, empty strings are converted like any value, and no converter.
     */
    public static Object copy(Map from, Object to) {
        return copy(from, to, null);
    }

    public static Object copy(Map from, Object to, Locale locale) {
        return copy(from, to, locale, false);
    }

    public static Object copy(Map from, Object to, Locale locale, boolean emptyNull) {
        return copy(from, to, locale, emptyNull, null);
    }

    /**
     * A Map target is merged with putAll. A String target turns the call into a conversion: the
     * value of the first entry in iteration order, if its key is a String, is converted to String
     * and returned in place of to. For a bean, each writable property whose name is a key receives
     * that entry through valueOf and the optional converter. With emptyNull set, an empty string
     * becomes null without any conversion.
     */
    public static Object copy(Map from, Object to, Locale locale, boolean emptyNull, Converter converter) {
        if (from == null || to == null) return to;

        if (to instanceof Map) {
            ((Map) to).putAll(from);
        }
        else if(to instanceof String) {
            Iterator itr = from.entrySet().iterator();
            // With a String target, an empty map makes next() throw NoSuchElementException.
            Map.Entry me = (Map.Entry)itr.next();
            if(me.getKey() instanceof String) {
                return valueOf(me.getValue(), to.getClass(), locale, converter);
            }
        }
        else {
            PropertyDescriptor[] pd = getPropertyDescriptors(to.getClass());

            Object[] arg = new Object[1];
            for (int n = 0; n < pd.length; n++) {
                Method m = pd[n].getWriteMethod();
                if (m == null) continue;

                // containsKey rather than a null check, so a key mapped to null still calls the
                // setter with null. For a primitive property, invoke then throws
                // IllegalArgumentException, which is logged and rethrown below.
                if (from.containsKey(pd[n].getName())) {
                    Object val = from.get(pd[n].getName());
                    Class type = pd[n].getPropertyType();

                    try {
                        if (emptyNull && "".equals(val)) {
                            arg[0] = null;
                        }
                        else {
                            arg[0] = valueOf(val, type, locale, converter);
                        }
                        m.invoke(to, arg);
                    }
                    catch (IllegalAccessException ex) {
                    }
                    catch (InvocationTargetException ex) {
                        Logger.getInstance(BeanUtil.class).error(ex);
                    }
                    catch (RuntimeException re) {
                        Logger.getInstance(BeanUtil.class).error("Failed to convert value [" + val + "] to type " + type.getName());
                        throw re;
                    }
                }
            }
        }
        return to;
    }

    public static Object valueOf(Object value, Class type) {
        return valueOf(value, type, null);
    }

    public static Object valueOf(Object value, Class type, Locale locale) {
        return valueOf(value, type, locale, null);
    }

    /**
     * Tries, in order: null passes through, an assignable value is returned as is, then the
     * optional converter, then type-specific rules for numbers and primitives, String, Date,
     * collections, Class and arrays. Branches that do not return fall through to a PropertyEditor
     * for the type and finally to a public constructor taking value's runtime class.
     */
    public static Object valueOf(Object value, Class type, Locale locale, Converter converter) {
        if (value == null || type == null) return value;
        if (type.isAssignableFrom(value.getClass())) return value;

        if(converter!=null && converter.isConvertable(value, type)) {
            return converter.valueOf(value, type);
        }

        // && binds tighter than ||, so this matches any Number subtype and every primitive except
        // boolean; boolean and Boolean go straight to the fallback at the end.
        if (Number.class.isAssignableFrom(type) || type.isPrimitive() && type != boolean.class) {
            // Numbers are narrowed or widened with the Number accessors. For example, Double 3.9
            // to int gives 3, and Long 300 to byte gives 44.
            if (value instanceof Number) {
                if (type == Integer.class || type == int.class) return new Integer(((Number) value).intValue());
                if (type == Long.class || type == long.class) return new Long(((Number) value).longValue());
                if (type == Float.class || type == float.class) return new Float(((Number) value).floatValue());
                if (type == Double.class || type == double.class) return new Double(((Number) value).doubleValue());
                if (type == Short.class || type == short.class) return new Short(((Number) value).shortValue());
                if (type == Byte.class || type == byte.class) return new Byte(((Number) value).byteValue());
            }

            // A char target accepts a Character or a one-character String; any other value fails
            // the cast with ClassCastException.
            if (type == char.class) {
                if (Character.class == value.getClass()) return value;
                String str = (String) value;
                if (str.length() != 1) throw new IllegalArgumentException("Cannot convert " + str + " to a char");
                return new Character(str.charAt(0));
            }

            // BigInteger parses the string form, so a Double 12.5 throws NumberFormatException.
            if (type == BigInteger.class) return new BigInteger(value.toString());

            // With a locale, the text is first parsed with that locale's number format, so
            // "1.234,5" under Locale.GERMANY becomes 1234.5. The Long or Double that parse returns
            // then feeds the steps below.
            if(locale!=null) {
                try {
                    value = NumberFormat.getInstance(locale).parse(value.toString());
                }
                catch (ParseException ex) {
                    throw new NestedRuntimeException(ex);
                }
            }

            if (type == BigDecimal.class) return new BigDecimal(value.toString());

            // Try the string form; on failure fall through to the generic conversion below.
            if (type == Integer.class) {
                try {
                    // Only the Integer wrapper gets this string parse here. Other wrappers given a
                    // String rely on the editor or constructor fallback; for example, Long is
                    // built through its Long(String) constructor.
                    return new Integer(value.toString());
                }
                catch(Exception ex) {
                }
            }
        }
        else if (type == String.class) {
            // Without a locale, a Date renders as yyyy-mm-dd through java.sql.Date.toString. With
            // a locale, it uses the locale's SHORT pattern, with yy replaced by yyyy when the
            // pattern lacks a four-digit year, so M/d/yy becomes M/d/yyyy and the century is kept.
            // Any other value uses toString.
            if (value instanceof Date) {
                if(locale==null) {
                    return new java.sql.Date(((Date)value).getTime()).toString();
                }
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                if(df instanceof SimpleDateFormat) {
                    SimpleDateFormat sdf = (SimpleDateFormat)df;
                    String pattern = sdf.toPattern();
                    if(pattern.indexOf("yyyy")<0) {
                        pattern = TextUtil.replace(pattern, "yy", "yyyy");
                        df = new SimpleDateFormat(pattern, locale);
                    }
                }
                return df.format((Date)value);
            }
            return value.toString();
        }
        else if (type == Date.class) {
            // Blank text gives null. Without a locale, SqlUtil.parseSqlDate handles the text. With
            // one, the SHORT date format parses the date part. If a time also appears, the date is
            // re-rendered as yyyy-MM-dd and reparsed together with that time, so the result keeps
            // both.
            String s = value.toString().trim();
            if(s.length()==0) return null;
            if(locale==null) {
                return SqlUtil.parseSqlDate(s);
            }

            try {
                Date date = DateFormat.getDateInstance(DateFormat.SHORT, locale).parse(s);
                Matcher m = timePattern.matcher(s);
                if(m.find()) {
                    String timeString = m.group(1);
                    // the shared formats, one thread at a time
                    synchronized(defaultDateTimeFormat) {
                        String dateString = defaultDateFormat.format(date);
                        date = defaultDateTimeFormat.parse(dateString+" "+timeString);
                    }
                }
                return date;
            }
            catch(ParseException ex) {
                // When the locale parse fails, DateTimeUtil.parseDateCalDate gets a try; only a
                // null from it leads to the original ParseException, wrapped.
                Date date = DateTimeUtil.parseDateCalDate(s);
                if(date==null) throw new NestedRuntimeException(ex);
                return date;
            }
        }
        else if (Collection.class.isAssignableFrom(type)) {
            // Interface targets get a HashSet for Set types and an ArrayList otherwise; concrete
            // types need a public no-argument constructor. Arrays are spread through
            // ArrayUtil.addAll. Collections and single values are added without element
            // conversion, a single value as a one-element collection.
            Collection collection;
            if (type.isInterface()) {
                if (Set.class.isAssignableFrom(type)) {
                    collection = new HashSet();
                }
                else {
                    collection = new ArrayList();
                }
            }
            else {
                try {
                    collection = (Collection) type.newInstance();
                }
                catch (Exception ex) {
                    throw new NestedRuntimeException(ex);
                }
            }
            if (value.getClass().isArray()) {
                ArrayUtil.addAll(collection, value);
            }
            else if (value instanceof Collection) {
                collection.addAll((Collection) value);
            }
            else {
                collection.add(value);
            }
            return collection;
        }
        else if (type == Class.class) {
            // Class targets are resolved from the value's string form by ClassUtil.resolveClass.
            return ClassUtil.resolveClass(value.toString());
        }
        else if (type.isArray()) {
            // Array sources are converted element by element through this method, so
            // String[]{"1","2"} to Integer[] gives {1, 2}. Collections are copied by
            // ArrayUtil.copy into an array of their size. A single value is converted and placed
            // in a one-element array.
            Class componentType = type.getComponentType();
            if (value.getClass().isArray()) {
                int len = Array.getLength(value);
                Object obj = Array.newInstance(componentType, len);
                for (int n = 0; n < len; n++) {
                    Array.set(obj, n, valueOf(Array.get(value, n), componentType, locale, converter));
                }
                return obj;
            }
            else if (value instanceof Collection) {
                Collection cols = (Collection) value;
                Object obj = Array.newInstance(componentType, cols.size());
                return ArrayUtil.copy(obj, cols);
            }
            else {
                Object obj = Array.newInstance(componentType, 1);
                Array.set(obj, 0, valueOf(value, componentType, locale, converter));
                return obj;
            }
        }

        // A registered PropertyEditor, such as the java.net.URL one loaded in the static block,
        // parses the string form of the value.
        PropertyEditor pe = PropertyEditorManager.findEditor(type);
        if (pe != null) {
            pe.setAsText(value.toString());
            return pe.getValue();
        }

        try {
            // Last resort: a public constructor whose parameter type is exactly the value's
            // runtime class. Any failure, including no such constructor, becomes
            // IllegalArgumentException.
            Constructor c = type.getConstructor(new Class[]{value.getClass()});
            return c.newInstance(new Object[]{value});
        }
        catch (Exception ex) {
           throw new IllegalArgumentException("Failed to convert "+value+" to "+type);
        }
    }

    /**
     * Converts nested map and list data. Array targets first unwrap a single-entry map whose
     * String key holds a collection, array or map. Collections become Object[], elements are
     * converted recursively, and valueOf builds the typed array. A non-array target with a Map
     * value is built with its no-argument constructor and filled by map-to-bean copy with
     * emptyNull on. Everything else goes to valueOf.
     */
    public static Object valueOf2(Object param, Class clazz, Locale locale, Converter converter) {
        if (clazz.isArray()) {
            Class compType = clazz.getComponentType();

            if (param instanceof Map) {
                Map m = (Map) param;
                if (m.size() == 1) {
                    Iterator itr = m.entrySet().iterator();
                    Map.Entry me = (Map.Entry) itr.next();
                    if (me.getKey() instanceof String) {
                        if (me.getValue() instanceof Collection ||
                            me.getValue() instanceof Object[] ||
                            me.getValue() instanceof Map) {
                            param = me.getValue();
                        }
                    }
                }
            }

            if(param instanceof Collection) {
                param = ((Collection)param).toArray();
            }

            if (param instanceof Object[]) {
                Object[] array = (Object[]) param;
                // Elements are rewritten in place only when the source array can hold the results,
                // as an Object[] can. For a String[] source with Integer component type this step
                // is skipped, and valueOf converts the elements later.
                if (array.getClass().getComponentType().isAssignableFrom(compType)) {
                     for (int i = 0; i < array.length; i++) {
                         array[i] = valueOf2(array[i], compType, locale, converter);
                     }
                }
            }
            else {
                // A lone value is converted to the component type first; valueOf then wraps it in
                // a one-element array.
                param = valueOf2(param, compType, locale, converter);
            }

            return valueOf(param, clazz, locale, converter);
        }

        if (param instanceof Map) {
            try {
                // emptyNull is on here, so empty strings in the map set properties to null.
                return copy((Map) param, clazz.newInstance(), locale, true, converter);
            }
            catch (InstantiationException ex) {
                // Reached for types that cannot be instantiated, such as interfaces or abstract
                // classes. A single String-keyed entry is then taken as the value itself and
                // converted directly; anything else rethrows wrapped.
                Map m = (Map) param;
                if (m.size() == 1) {
                    Iterator itr = m.entrySet().iterator();
                    Map.Entry me = (Map.Entry) itr.next();
                    if (me.getKey() instanceof String) {
                        param = me.getValue();
                        return valueOf(param, clazz, locale, converter);
                    }
                }

                throw new NestedRuntimeException(ex);
            }
            catch (Exception e) {
                throw new NestedRuntimeException(e);
            }
        }

        return valueOf(param, clazz, locale, converter);
    }
    /**
     * Sort an array of objects by the specified property of the objects (ascending).
     *
     * @param array An array of objects. All of them should be instances of a same class.
     * @param field Property of the object.
     * @return The same array specified in <code>array</code>.
     */
    public static Object[] sort(Object[] array, String field) {
        return sort(array, field, true);
    }

    /**
     * Sort an array of objects by the specified property of the objects.
     *
     * @param array An array of objects. All of them should be instances of a same class.
     * @param field Property of the object.
     * @param asc   Whether the array will be sorted in ascend.
     * @return The same array specified in <code>array</code>.
     */
    public static Object[] sort(Object[] array, String field, boolean asc) {
        // Null or empty arrays come back as is. The comparator is built from the array's declared
        // component type, not from the elements' runtime classes.
        if ((array == null) || (array.length == 0)) return array;

        Class clazz = array.getClass().getComponentType();
        // Arrays.sort is stable for object arrays, so elements with equal keys keep their relative
        // order.
        Arrays.sort(array, new BeanComparator(clazz, field, asc));
        return array;
    }

    /**
     * Buckets the elements into lists keyed by the value ClassUtil.getFieldValue reads for field;
     * each list keeps encounter order. A null field value is a valid HashMap key and gets its own
     * bucket. A null array gives null, an empty one an empty map.
     */
    public static Map group(Object[] array, String field) {
        if(array==null) return null;

        Map map = new HashMap();
        for(int i=0;i<array.length;i++) {
            Object obj = array[i];

            group0(obj, field, map);
        }

        return map;
    }

    /**
     * Creates the list the first time a key is seen, then appends obj to it.
     */
    private static void group0(Object obj, String field, Map map) {
        Object prop = ClassUtil.getFieldValue(obj, field);

        List list;
        if((list=(List)map.get(prop))==null) {
            map.put(prop, list=new ArrayList());
        }
        list.add(obj);
    }

    /**
     * Same grouping as the array version, in the collection's iteration order.
     */
    public static Map group(Collection col, String field) {
        if(col==null) return null;

        Map map = new HashMap();
        for(Iterator itr=col.iterator();itr.hasNext();) {
            Object obj = itr.next();

            group0(obj, field, map);
        }

        return map;
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not, and otherwise obj1.equals decides.
     */
    public static boolean equals(Object obj1, Object obj2) {
        if(obj1==null||obj2==null) {
            return obj2==obj1;
        }

        return obj1.equals(obj2);
    }

    /**
     * Builds an array typed as clazz, so String.class gives a String[]. clazz must be a reference
     * type, because the result is cast to Object[]. A null or empty collection yields an empty
     * typed array.
     */
    public static Object[] toArray(Collection col, Class clazz) {
        if(col==null||col.size()==0) {
            return (Object[])Array.newInstance(clazz, 0);
        }

        Object[] array = (Object[])Array.newInstance(clazz, col.size());
        return col.toArray(array);
    }

    /**
     * Splits each key on separator into nested maps, so with '.' the entries a.b=1 and a.c=2
     * become {a={b=1, c=2}}. Keys without the separator go in at the top level. A plain key that
     * lands on an existing non-null entry, such as a after a.b has created a map there, throws
     * IllegalArgumentException. In the other order, a.b replaces a's value with a new map without
     * any error.
     */
    public static Map nest(Map paths, char separator) {
        Map ret = new HashMap();

        for (Iterator ite = paths.entrySet().iterator(); ite.hasNext();) {
            Map.Entry p = (Map.Entry) ite.next();

            String key = (String)p.getKey();
            Object value = p.getValue();
            String[] keys = TextUtil.split(key, String.valueOf(separator));
            if (keys.length < 2) {
                if (null != ret.put(key, value)) throw new IllegalArgumentException("Duplicate param: " + key);

                continue;
            }

            Map current = ret;
            for (int i = 0, l = keys.length - 1; i < l; i++) {
                String k = keys[i];

                Map map;
                Object o = current.get(k);
                if (o instanceof Map) {
                    map = (Map)o;
                }
                else {
                    map = new HashMap();
                }

                // Every level is put back, so a non-map value found on the path is replaced by the
                // new map.
                current.put(k, map);
                current = map;
            }

            current.put(keys[keys.length - 1], value);
        }

        return ret;
    }

    public static String toString(Object bean) {
        return toString(bean, null);
    }

    /**
     * Renders {name=value, ...} over the readable properties except class, limited to the names in
     * fields when it is non-null. A getter that throws shows "...", and any other failure returns
     * a fixed message instead of throwing.
     */
    public static String toString(Object bean, Collection fields) {
        if (bean == null) return "null";

        try {
            PropertyDescriptor[] pd = getPropertyDescriptors(bean.getClass());

            StringBuffer buf = new StringBuffer();
            buf.append('{');
            // len marks the position just after the brace, so only later fields get a leading
            // comma.
            int len = buf.length();
            for (int n = 0; n < pd.length; n++) {
                String field = pd[n].getName();
                if (!"class".equals(field) && (fields == null || fields.contains(field))) {
                    Method m = pd[n].getReadMethod();
                    if (m != null) {
                        if (buf.length() > len) buf.append(", ");
                        buf.append(field).append('=');
                        try {
                            buf.append(TextUtil.toString(m.invoke(bean, null)));
                        }
                        catch (Throwable th) {
                            buf.append("...");
                        }
                    }
                }
            }

            buf.append("}");
            return buf.toString();
        }
        catch (Throwable th) {
            return "BeanUtil.toString() failed for " + bean.getClass();
        }
    }

    /**
     * Orders beans by one field read through a BeanClass. The first value must be Comparable, or
     * compare throws IllegalStateException; a null value in o1 fails too. A String value compares
     * case-insensitively with the other value's string form, so apple sorts before Banana.
     * Descending order negates the result.
     */
    private static class BeanComparator implements Comparator {
        private BeanClass clazz;
        private String field;
        private boolean ascend;

        private BeanComparator(Class clazz, String field, boolean ascend) {
            this.clazz = new BeanClass(clazz);
            this.field = field;
            this.ascend = ascend;
        }

        public int compare(Object o1, Object o2) {
            Object v1 = clazz.getValue(o1, field);
            if (!(v1 instanceof Comparable)) throw new IllegalStateException("Value is not comparable (" + field + ")");

            Object v2 = clazz.getValue(o2, field);

            int result;
            if ((v1 instanceof String) && (v2 != null)) {
                result = ((String) v1).compareToIgnoreCase(v2.toString());
            }
            else {
                result = ((Comparable) v1).compareTo(v2);
            }

            return (ascend) ? result : -1 * result;
        }
    }
}
