/*
 * Parses a compact domain expression such as "int:[1,10]", "string:a,b,c", "regex:...", "date:..."
 * or a bare type name into a type plus optional constraints, then converts text to typed values
 * and checks values against those constraints. setExpression fills the shared fields type, min,
 * max, regex, dateFormat and enumValues, clearing them all first, and valueOf, isValid, normalize,
 * toString and getDescription all read those fields, so the expression must be set before use.
 * Text input goes through valueOf, which converts via the static type map and raises
 * OutOfDomainException with a message key, while isValid checks already-typed objects and answers
 * with a boolean. Value holds one enum member's text, typed value, group and description.
 */
package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Domain {

    private static final Logger log = Logger.getInstance(Domain.class);

    /**
     * Maps each type keyword to the class values are converted to; regex, ref and custom all map
     * to String, and a type missing from this map, or a null type, makes getTypeClass return null,
     * which switches conversion and validation off.
     */
    private static Map types = new HashMap();

    public static final String BOOLEAN = "boolean";
    public static final String INT = "int";
    public static final String LONG = "long";
    public static final String FLOAT = "float";
    public static final String DOUBLE = "double";
    public static final String STRING = "string";
    public static final String REGEX = "regex";
    public static final String REF = "ref";
    public static final String DATE = "date";
    public static final String CUSTOM = "custom";
    public static final String VALID = "VALID";

    static {
        types.put(Domain.BOOLEAN, Boolean.class);
        types.put(Domain.INT, Integer.class);
        types.put(Domain.LONG, Long.class);
        types.put(Domain.FLOAT, Float.class);
        types.put(Domain.DOUBLE, Double.class);
        types.put(Domain.STRING, String.class);
        types.put(Domain.REGEX, String.class);
        types.put(Domain.REF, String.class);
        types.put(Domain.CUSTOM, String.class);
        types.put(Domain.DATE, Date.class);
    }

    private String expression;
    private String type;
    private Comparable min;
    private Comparable max;
    private String regex;
    private String dateFormat;
    /**
     * Members of an enumerated domain in definition order; a bare boolean type also gets true and
     * false here, which the membership checks skip.
     */
    private Value[] enumValues;

    public Domain() {
    }

    public Domain(String expr) {
        setExpression(expr);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expr) {

        // Every derived field is cleared first so that re-parsing never keeps constraints from an
        // earlier expression; getExpression returns the raw, untrimmed text.
        type = null;
        min = null;
        max = null;
        regex = null;
        dateFormat = null;
        enumValues = null;
        expression = expr;

        if (TextUtil.isEmpty(expr)) {
            return;
        }

        expr = expr.trim();

        // Only the first colon splits type from definition, so a regex or a date format may itself
        // contain colons.
        int sep = expr.indexOf(':');

        if (sep < 0) {
            type = expr.toLowerCase();
            if (isBoolean()) {
                // A boolean domain gets two typed members, Boolean.TRUE and Boolean.FALSE, which
                // lets toString and normalize map back to the words true and false.
                setEnumValues(new Value[]{valueOf2("true", true), valueOf2("false", true)});
            }
            return;
        }

        type = expr.substring(0, sep).toLowerCase();

        String def = expr.substring(sep + 1).trim();
        if (def.length() == 0) {
            return;
        }

        // A ref domain keeps no constraint from its definition, so any text is converted as a
        // plain String.
        if (REF.equals(type)) {
            return;
        }

        // These prefix checks run on the trimmed expression as written, while the type was
        // lowercased separately above.
        if (expr.startsWith("regex:")) {
            regex = def;
            return;
        }

        if (expr.startsWith("date:")) {
            dateFormat = def;
            return;
        }

        // In range form the first comma splits the bounds and each bound goes through valueOf, so
        // "int:[1,10]" gives Integer 1 and Integer 10, and "int:[,10]" leaves min null and that
        // side open; because min is stored before max is parsed, "int:[10,1]" fails the min check
        // while parsing the max bound.
        if (def.charAt(0) == '[') {
            if (expr.charAt(expr.length() - 1) != ']') {
                throw new IllegalArgumentException("Invalid range definition: " + expr);
            }
            if (!Comparable.class.isAssignableFrom(getTypeClass())) {
                throw new IllegalArgumentException("Invalid range type (not comparable): " + type);
            }
            int rsep = expr.indexOf(',');
            String minStr = expr.substring(expr.indexOf('[') + 1, rsep).trim();
            min = (Comparable) valueOf(minStr);

            String maxStr = expr.substring(rsep + 1, expr.length() - 1).trim();
            max = (Comparable) valueOf(maxStr);
        } else {
            int from = 0;
            int to;

            // The trailing comma means every item, the last included, ends at a comma, so a single
            // loop handles all items.
            def = def + ",";

            List valueList = new ArrayList();
            while (from < def.length()) {
                // A quoted item runs up to the next quote followed by a comma, so commas inside
                // quotes survive: the definition "a,b",c yields the members a,b and c.
                if (def.charAt(from) == '"') {
                    to = def.indexOf("\",", from);
                    if (to == -1) {
                        throw new IllegalArgumentException("Invalid enum definition: " + expr);
                    }
                    // Members are parsed with conditions ignored, so each text must still convert
                    // to the domain type, but no range or regex applies; a text that does not
                    // convert throws OutOfDomainException out of setExpression.
                    valueList.add(valueOf2(def.substring(from + 1, to).trim(), true));
                    from = to + 2;
                } else {
                    to = def.indexOf(',', from);
                    valueList.add(valueOf2(def.substring(from, to).trim(), true));
                    from = to + 1;
                }
            }
            setEnumValues((Value[]) valueList.toArray(new Value[0]));
        }
    }

    /**
     * True exactly when valueOf converts the text without throwing, so date, enum, range and regex
     * checks all count.
     */
    public boolean isValidValue(String text) {
        try {
            valueOf(text);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Check if the given value is valid in this domain
     *
     * @param obj A value to check
     * @return true if the given value is valid in this domain, false otherwise
     */
    public boolean isValid(Object obj) {
        // An untyped or unknown type accepts anything; otherwise a non-null object of the wrong
        // class is rejected before any constraint is checked, and null or an empty string counts
        // as valid.
        Class clazz = getTypeClass();
        if (clazz == null) {
            return true;
        } else if (obj != null && !clazz.isInstance(obj)) {
            return false;
        }

        boolean isString = obj instanceof String;
        if (obj != null && (!isString || !TextUtil.isEmpty((String) obj))) {

            // Boolean domains skip the membership test because their enum list only supplies
            // display text, and they pass assertConditions, which has no bounds or regex for them.
            try {
                // If the enum list is specified
                if (enumValues != null && !isBoolean()) {
                    for (int i = 0; i < enumValues.length; i++) {
                        Value value = enumValues[i];
                        if (isString) {

                            // For the string object, use the string value
                            if (((String) obj).equalsIgnoreCase(value.getValue())) {
                                return true;
                            }
                        } else {

                            // Otherwise, compare the value as objects
                            if (obj.equals(value.getValueAsType())) {
                                return true;
                            }
                        }
                    }

                    return false;
                }
                // Range and regex are checked against the typed object; any RuntimeException
                // thrown by the checks is logged and turned into false.
                assertConditions(null, obj, "obj");
            } catch (RuntimeException rtex) {
                log.warn(rtex.toString());
                return false;
            }
        }
        return true;
    }

    public Object valueOf(String text) {
        return valueOf(text, false);
    }

    public Object valueOf(String text, String name) {
        return valueOf(text, false, name);
    }

    /**
     * Builds an enum member that pairs the original text with its converted value.
     */
    private Value valueOf2(String text, boolean ignoreConditions) {
        return new Value(text, valueOf(text, ignoreConditions));
    }

    private Object valueOf(String text, boolean ignoreConditions) {
        return valueOf(text, ignoreConditions, null);
    }

    /**
     * Untyped domains return the text itself and empty text gives null; otherwise a date format is
     * tried first, then the enum lookup, then generic conversion plus range and regex checks, with
     * name labelling error messages and defaulting to the text.
     */
    private Object valueOf(String text, boolean ignoreConditions, String name) {
        Class clazz = getTypeClass();
        if (clazz == null) {
            return text;
        }

        if (TextUtil.isEmpty(text)) {
            return null;
        }

        if (name == null) {
            name = text;
        }

        val:
        try {
            // A date type with a format parses through DateTimeUtil; without a format, dates fall
            // through to the generic conversion below.
            if (dateFormat != null && Domain.DATE.equals(type)) {
                Date date = DateTimeUtil.parseDate(text, dateFormat);
                if (date != null) {
                    return date;
                }
                throw new OutOfDomainException("error.domain.type", new Object[]{name, Domain.DATE});
            }

            // Enum matching ignores case and returns the member's typed value; members are not
            // range-checked here, and a non-member raises error.domain.enum.
            if (enumValues != null && !isBoolean()) {
                for (int i = 0; i < enumValues.length; i++) {
                    Value value = enumValues[i];
                    if (text.equalsIgnoreCase(value.getValue())) {
                        return value.getValueAsType();
                    }
                }
                throw new OutOfDomainException("error.domain.enum", name);
            }

            Object val;
            try {
                val = Domain.valueOf(text, clazz);
            } catch (Exception ex) {
                log.warn(ex.toString());
                break val;
            }

            if (!ignoreConditions) {
                assertConditions(text, val, name);
            }

            return val;
        } catch (OutOfDomainException ooex) {
            throw ooex;
        } catch (RuntimeException rtex) {
            log.warn(rtex.toString());
            throw new OutOfDomainException("error.domain.general", name);
        }
        throw new OutOfDomainException("error.domain.type",
                new Object[]{name, ClassUtil.getShortName(clazz).toLowerCase()});
    }

    public boolean isBoolean() {
        return Domain.BOOLEAN.equals(type);
    }

    /**
     * Boolean conversion never fails: true, yes, on and in, in any case, give true, and every
     * other text, null included, gives false, so any text is valid in a boolean domain.
     */
    public static Object valueOf(String text, Class clazz) {
        if (Boolean.class.equals(clazz)) {
            return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "in".equalsIgnoreCase(text);
        }
        return BeanUtil.valueOf(text, clazz);
    }

    /**
     * Bounds are inclusive: with int:[1,10], both 1 and 10 pass, 0 fails the min check and 11
     * fails the max check; the regex must match the whole string, as String.matches requires, and
     * val must be a String.
     */
    protected void assertConditions(String text, Object val, String name) {
        if (min != null && min.compareTo(val) > 0) {
            throw new OutOfDomainException("error.domain.range.min", new Object[]{name, min});
        }
        if (max != null && max.compareTo(val) < 0) {
            throw new OutOfDomainException("error.domain.range.max", new Object[]{name, max});
        }
        if (regex != null && !((String) val).matches(regex)) {
            throw new OutOfDomainException("error.domain.regex", name);
        }
    }

    public String getType() {
        return type;
    }

    public Value[] getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(Value[] enumValues) {
        this.enumValues = enumValues;
    }

    /**
     * Trims and then canonicalises: a boolean domain turns " Yes " into "true", an enum returns
     * the member text as defined (with a member red, input RED gives red), and any other text
     * comes back trimmed.
     */
    public String normalize(String text) {
        if (text == null) return null;

        text = text.trim();
        if (isBoolean()) {
            return toString(valueOf(text, Boolean.class));
        }

        if (enumValues != null) {
            for (int i = 0; i < enumValues.length; i++) {
                Value value = enumValues[i];
                if (text.equalsIgnoreCase(value.getValue())) {
                    return value.getValue();
                }
            }
        }
        return text;
    }

    /**
     * Get string representation of given value based on domain definition
     *
     * @param value the value object
     * @return string representation of given value
     */
    public String toString(Object value) {
        // Reverses valueOf: an enum value maps back to its defined text, Strings are returned
        // unchanged, and other typed values use their own toString; a value of another class
        // throws IllegalArgumentException.
        if (value == null) {
            return null;
        }
        if (getTypeClass().isInstance(value)) {
            if (value instanceof String) {
                return (String) value;
            }
            if (enumValues != null) {
                for (int i = 0; i < enumValues.length; i++) {
                    Value enumValue = enumValues[i];
                    if (value.equals(enumValue.getValueAsType())) {
                        return enumValue.getValue();
                    }
                }
            }
            return value.toString();
        }
        throw new IllegalArgumentException("value not instance of type: " + type);
    }

    /**
     * Return the description of given value based on domain definition
     *
     * @param value the value object for lookup
     * @return description of given value. If description is not available,
     *         the given value will be returned
     */
    public String getDescription(String value) {
        // The text is parsed with valueOf first, so a difference in case still finds the member,
        // but a text that is not a member makes valueOf throw OutOfDomainException.
        if (value == null) {
            return null;
        }
        if (enumValues != null) {
            Object valueAsType = valueOf(value);
            for (int i = 0; i < enumValues.length; i++) {
                Value enumValue = enumValues[i];
                if (ClassUtil.equals(valueAsType, enumValue.getValueAsType())) {
                    return enumValue.getDescription();
                }
            }
        }
        return value;
    }

    private Class getTypeClass() {
        return (Class) types.get(type);
    }

    public Comparable getMin() {
        return min;
    }

    public Comparable getMax() {
        return max;
    }

    public String getRegex() {
        return regex;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Equality and hash use only the text and the group, so two members with the same text in one
     * group are equal even if their typed values or descriptions differ.
     */
    public static class Value implements Serializable {
        private static final long serialVersionUID = -6922408485268652238L;
        private String value;
        private String group;
        private String description;
        private Object valueAsType;

        public Value() {
        }

        public Value(String value) {
            this(value, (Object) value);
        }

        /**
         * Group defaults to an empty string here and in the constructors that delegate to this
         * one; only the no-argument constructor leaves it null.
         */
        public Value(String value, Object valueAsType) {
            this.value = value;
            this.valueAsType = valueAsType;
            this.group = "";
        }

        public Value(String value, String description) {
            this(value, (Object) value);
            this.description = description;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public Object getValueAsType() {
            return valueAsType;
        }

        public void setValueAsType(Object valueAsType) {
            this.valueAsType = valueAsType;
        }

        public String getDescription() {
            // Without an explicit description, one is derived from the text by turning underscores
            // into spaces and passing the result through TextUtil.toTitleCase.
            return description != null ? description : TextUtil.toTitleCase(TextUtil.replace(getValue(), "_", " "));
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int hashCode() {
            return ClassUtil.hashCode(this.getValue() + this.getGroup());
        }

        public boolean equals(Object obj) {
            if (obj instanceof Value) {
                return
                        ClassUtil.equals(this.getValue(), ((Value) obj).getValue()) &&
                                ClassUtil.equals(this.getGroup(), ((Value) obj).getGroup());
            }
            return false;
        }

    }
}
