package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.card.CardType;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.CreditCardValidator;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.commons.validator.util.ValidatorUtils;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.FieldChecks;
import org.apache.struts.validator.Resources;

/**
 * <b>扩展一个loose的creditCard校验规则</b>。
 * </p><p>
 * 该校验逻辑，如果<code>cardType</code>不是VISA、MASTERCARD、AMEX之一，则使用默认的{@link CreditCardValidator}，
 * 接受其默认支持的所有卡类型。
 * </p><pre>
 * eg:<field property="field1" indexedListProperty="sourceId" depends="creditCard,required, loose">
 * <arg0 key="prompt.credit.card"/>
 * <arg1 key="acc.cardNo"/>
 * <var><var-name>cardType</var-name><var-value>*cardType*</var-value></var>
 * </field>
 * 
 * 将这个自定义的cardType传入后，在需要校验的properties中，进行指代，则可以得到在ResourceeBundle中定义的值。
 * </pre>
 */
public class GarlavoCreditCardValidator extends FieldChecks {

	private static final long serialVersionUID = -9198289825000580826L;

	
	/**
     * Checks if a field has a valid credit card number. Now support validate Visa, MasterCard and AE, get card type from
     * the field var params, need config the cardType example:
     * <code>
     * <var>
     * 		<var-name>cardType</var-name>
     * 		<var-value>*cardType*</var-value>
     * </var>
     * </code>
     *
     * @param bean The bean validation is being performed on.
     * @param va The <code>ValidatorAction</code> that is currently being performed.
     * @param field The <code>Field</code> object associated with the current
     *      field being validated.
     * @param errors The <code>ActionMessages</code> object to add errors to if
     *      any validation errors occur.
     * @param request Current request object.
     * @return Boolean.TRUE if valid, Boolean.FALSE otherwise.
     */
    public static Object validateCreditCard(
            Object bean,
            ValidatorAction va,
            Field field,
            ActionMessages errors,
            Validator validator,
            HttpServletRequest request) {
    	 
       // The cardType var holds the name of a form property, not a card type. The type itself is
       // read from the form bean.
       String cardType=field.getVarValue("cardType");
       Object form=validator.getParameterValue(Validator.BEAN_PARAM);
       cardType=ValidatorUtils.getValueAsString(form,cardType);
       CreditCardValidator cardValidator = null;
       
       // Exact, case-sensitive match against the CardType names. Any other value, null included,
       // gets a validator with its default card types.
       if(CardType.VISA.getName().equals(cardType)) {
    	   cardValidator = new CreditCardValidator(CreditCardValidator.VISA);
       } else if(CardType.MASTERCARD.getName().equals(cardType)) {
    	   cardValidator = new CreditCardValidator(CreditCardValidator.MASTERCARD);
       } else if(CardType.AMEX.getName().equals(cardType)) {
    	   cardValidator = new CreditCardValidator(CreditCardValidator.AMEX);
       } else {
    	   cardValidator = new CreditCardValidator();
       }

       
       String value = null;
       // For a String bean the bean is the number itself; otherwise the field's property is read
       // from it.
       if (isString(bean)) {
           value = (String) bean;
        } else {
        	value =ValidatorUtils.getValueAsString(bean, field.getProperty());
        }
       // a blank number is left to the required rule
       boolean validateResult = GenericValidator.isBlankOrNull(value) || cardValidator.isValid(value);
       // On failure the message, built from this action and field, is filed under the field key.
       if (!(validateResult)) {
              errors.add(field.getKey(), Resources.getActionMessage(validator, request, va, field));
              return Boolean.FALSE;
       }
       
       return Boolean.TRUE;
    }

}
