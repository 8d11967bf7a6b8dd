package com.garlavo.savanna.support.struts;

import org.apache.struts.util.ModuleException;

/**
 * <p> Struts validator 校验异常
 * </p><p>
 * 要在页面显示特殊提示，可以使用{@link ValidateException}，用方法：
 * <pre>
 * import com.garlavo.savanna.support.struts.ValidateException;
 * 
 * 对某个字段设置错误信息(当前类型为UserInfo,字段为field1):
 *   throw new ValidateException("validate.message1","@userInfo",empty);
 *  
 *   Then, you must add this error to page:
 *   &lt;html:errors property="@userInfo" bundle="assessment" /&gt;
 *   
 * 发生一个全局性错误:
 *   throw new ValidateException("validate.message2");
 * 				
 *   Then, you must add this error to page:
 *   &lt;html:errors bundle="assessment" /&gt; 
 * </pre>
 * </p>
 */
public class ValidateException extends StrutsBaseRuntimeException {

	private static final long serialVersionUID = -7140406250926511680L;
	private String property;

	public ValidateException(String key) {
		// The cast is required because a bare null would match both parent constructors. It
		// selects the key/args form, leaving args null instead of {null}.
		super(key, (Object[]) null);
	}

	public ValidateException(String key, String property) {
		super(key, (Object[]) null);
		setProperty(property);
	}

	/**
	 * @param key message key
	 * @param property property the message is bound to
	 * @param value single message argument
	 */
	public ValidateException(String key, String property, Object value) {
		// A single value is wrapped even when null, giving an argument array of {null}.
		this(key, property, new Object[] { value });
	}

	public ValidateException(String key, String property, Object[] values) {
		super(key, values);
		setProperty(property);
	}
	
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	
	// bind property to ModuleException, when convert to ModuleException
	public ModuleException convert() {
		// Every constructor here passes a key, so conversion is enabled and the result is never
		// null.
		ModuleException me = super.convert();
		// A null property, as from the key-only constructor, leaves the message global.
		me.setProperty(property);
		return me;
	}
}
