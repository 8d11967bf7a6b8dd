package com.garlavo.savanna.support.struts;

import org.apache.struts.validator.ValidatorPlugIn;

/**
 * Bean配置的ValidatorPlugIn实现, 支持注解式的Validation.xml配置
 * </p><p>
 * 该类解决一个对Bean配置文件List合并成一个字符串的问题。Struts内置的{@link ValidatorPlugIn}只支持一个配置文件，而
 * 无法同时兼容两种配置参数，即字符串及列表的方式。要求两种配置方式全部都可以适用，故在这里将列表concate成一个字符串，通过{@link ValidatorPlugIn}
 * 内置机制告诉Struts。
 * </p><p>
 * 该类的使用方法，将原{@link ValidatorPlugIn}替换成本类:<b>com.garlavo.savanna.support.struts.BeanValidatorPlugIn</b>
 * 在<code>struts-config.xml</code>文件中
 * <pre>
 *  &lt;plug-in className="com.garlavo.savanna.support.struts.BeanValidatorPlugIn"&gt;
 *   &lt;set-property property="pathnames"
 *                 value="/org/apache/struts/validator/validator-rules.xml, /WEB-INF/classes/conf/validation.xml"/&gt;
 *  &lt;/plug-in&gt;
 * </pre><p>
 * 特别提醒：所有的Bean配置文件的类型必须为List，且Struts的配置文件必须通过List配置。
 * </p>
 * 
 * @see ValidatorPlugIn
 */
public class BeanValidatorPlugIn extends ValidatorPlugIn {

	/**
	 * 忽略传入的值，使用Bean中合并后的validators配置
	 */
	public void setPathnames(String pathnames) {
		// The value passed in from the plug-in's set-property is always ignored and replaced by
		// the joined "validators" list. Editing pathnames in struts-config.xml has no effect.
		pathnames = BeanStruts.concatConfigValue("validators");
		super.setPathnames(pathnames);
	}
}
