/*
 * Struts validator rule that passes only when the validated field equals a second field named by
 * the matchField variable. Both values come from the form map for a DynaActionForm, or through
 * property access for other beans. On a mismatch the field's configured message is added to errors
 * under the field key and false is returned.
 */
package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.util.BeanClass;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.validator.Resources;

/**
 * 校验两个字段的值是否相等，另一字段由变量matchField指定。
 */
public class FieldValidator implements Serializable {
	static final long serialVersionUID = 8035804943138932662L;

	public static boolean validateMatch(
	        Object bean,
	        ValidatorAction va,
	        Field field,
	        ActionMessages errors,
	        Validator validator,
	        HttpServletRequest request) {

	    // A missing matchField variable is treated as a configuration error and throws, instead of
	    // simply failing validation.
	    String fieldEquals = field.getVarValue("matchField");
	    if (fieldEquals == null) {
	        throw new IllegalStateException("matchField not specified in validation.xml!");
	    }

	    Object val1, val2;

	    if (bean instanceof DynaActionForm) {
	        val1 = ((DynaActionForm) bean).get(field.getProperty());
	        val2 = ((DynaActionForm) bean).get(fieldEquals);
	    } else {
	        BeanClass bc = new BeanClass(bean.getClass());
	        val1 = bc.getValue(bean, field.getProperty());
	        val2 = bc.getValue(bean, fieldEquals);
	    }

	    boolean equals;
	    // Two nulls count as a match, while a null against a non-null value fails. Non-null values
	    // are compared with equals, so differing types such as a String against an Integer do not
	    // match.
	    if (val1 == null) {
	        equals = (val1 == val2);
	    } else {
	        equals = val1.equals(val2);
	    }

	    if (!equals) {
	        errors.add(
	            field.getKey(), Resources.getActionMessage(validator, request, va, field));
	    }

	    return equals;
	}
}
