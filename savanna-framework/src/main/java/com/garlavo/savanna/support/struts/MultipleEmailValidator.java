/*
 * Validator rule that splits a field's value on commas and checks each part with the commons
 * EmailValidator. At the first invalid address it adds the field's message and returns false.
 */
package com.garlavo.savanna.support.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.EmailValidator;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.commons.validator.util.ValidatorUtils;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.Resources;

/**
 * 校验以逗号分隔的多个邮件地址。
 */
public class MultipleEmailValidator {
	
	public static boolean validateEmails(
			Object bean,
			ValidatorAction va,
			Field field,
			ActionMessages errors,
			Validator validator,
			HttpServletRequest request) {

			String emailValue = ValidatorUtils.getValueAsString(bean, field.getProperty());
			// A null or empty value passes, so requiring a value is left to other rules.
			if(StringUtils.isEmpty(emailValue))return true;
			String[] emails= StringUtils.split(emailValue,',');
			EmailValidator mailValidator = EmailValidator.getInstance();

			for (int index = 0; index < emails.length; index++) {
				String email = emails[index];
				if (!mailValidator.isValid(email)) {
					errors.add(
							field.getKey(), Resources.getActionMessage(validator, request, va, field));
					return false;
				}
			}

			return true;
	}
	
}
