package com.garlavo.savanna.support.struts;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;

/**
 * Bean配置的Action Servlet(<code>ActionServlet</code>)实现。
 * </p><p>
 * 该类解决一个对Bean配置文件List合并成一个字符串的问题。Struts内置的{@link ActionServlet}只支持一个配置文件，而
 * 无法同时兼容两种配置参数，即字符串及列表的方式。要求两种配置方式全部都可以适用，故在这里将列表concate成一个字符串，通过{@link ActionServlet}
 * 内置机制告诉Struts。
 * </p><p>
 * 该类的使用方法，在<code>web.xml</code>中配置该Servlet:
 * </p><pre>
 *  &lt;servlet&gt;
 *  &lt;servlet-name&gt;action&lt;/servlet-name&gt;
 *  &lt;servlet-class&gt;com.garlavo.savanna.support.struts.BeanActionServlet&lt;/servlet-class&gt;
 *  ... 
 *  &lt;/servlet&gt;
 * </pre><p>
 * 并在Bean配置文件中增加如下配置：
 * </p><pre>
 *   &lt;bean name="context" class="com.garlavo.savanna.support.web.ContextConfig" singleton="false" scope="prototype" lazy-init="true"
 *         factory-method="getContextConfig" autowire="byName"&gt;
 *    &lt;property name="configs"&gt;
 *     &lt;list&gt;
 *      &lt;value&gt;/WEB-INF/classes/mapping-struts.xml&lt;/value&gt;
 *     &lt;/list&gt;
 *    &lt;/property&gt;
 *   &lt;/bean&gt;
 * 
 *   &lt;bean name="strutsConfig" class="com.garlavo.savanna.support.struts.StrutsConfig" parent="context"&gt;
 *    &lt;property name="configs"&gt;
 *     &lt;list&gt;
 *      &lt;value&gt;/WEB-INF/classes/conf/struts-config-custom.xml&lt;/value&gt;
 *     &lt;/list&gt;
 *    &lt;/property&gt;
 *   &lt;/bean&gt;
 * </pre><p>
 * 特别提醒：所有的Bean配置文件的类型必须为List，且Struts的配置文件必须通过List配置。
 * </p>
 * 
 * @see ActionServlet
 */
public class BeanActionServlet extends ActionServlet {

	private static final long serialVersionUID = 5966026094202182194L;
	
	/**
	 * {@inheritDoc}
	 */
	public void init() throws ServletException {
		// Must be assigned before super.init(), which reads this field when loading the module
		// configuration. The joined "configs" list replaces the default config path.
		config = BeanStruts.concatConfigValue("configs");
		// The config field has to be filled before this call; calling super.init() first would
		// load configuration without the joined list.
		super.init();
	}
}
