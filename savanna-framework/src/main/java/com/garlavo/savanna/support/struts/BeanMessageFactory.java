package com.garlavo.savanna.support.struts;

import org.apache.struts.util.MessageResources;

/**
 * Bean配置的资源类(<code>MessageResources</code>)实现。
 * </p><p>
 * 该类解决一个对Bean配置文件List合并成一个字符串的问题。Struts内置的资源类只支持一个配置文件，而无法同时兼容两种配置
 * 参数，即字符串及列表的方式。要求两种配置方式全部都可以适用，故在这里将列表concate成一个字符串，通过资源内置机制告诉Struts。
 * </p><p>
 * 该类的使用方法，在<code>struts-config.xml</code>中配置资源类：
 * </p><pre>
 *  &lt;message-resources
 *      factory="com.garlavo.savanna.support.struts.BeanMessageFactory"
 *      ... /&gt;
 *
 *   &lt;bean name="context" class="com.garlavo.savanna.support.web.ContextConfig" scope="prototype" lazy-init="true"
 *         factory-method="getContextConfig" autowire="byName"&gt;
 *    &lt;property name="configs"&gt;
 *     &lt;list&gt;
 *      &lt;value&gt;/WEB-INF/classes/mapping-struts.xml&lt;/value&gt;
 *     &lt;/list&gt;
 *    &lt;/property&gt;
 *   &lt;/bean&gt;
 * 
 *   &lt;bean name="strutsConfig" class="com.garlavo.savanna.support.struts.StrutsConfig" parent="context"&gt;
 *    &lt;property name="messages"&gt;
 *     &lt;list&gt;
 *      &lt;value&gt;classpath:mess_ages_custom&lt;/value&gt;
 *     &lt;/list&gt;
 *    &lt;/property&gt;
 *   &lt;/bean&gt;
 * </pre><p>
 * 特别提醒：所有的Bean配置文件的类型必须为List，且Struts的配置文件必须通过List配置。
 * </p>
 * 
 * @see MessageResources
 */
public class BeanMessageFactory extends MultiFileMessageFactory {

	private static final long serialVersionUID = -5786936586699227022L;

	/**
	 * {@inheritDoc}
	 */
	public MessageResources createResources(String cfg) {
		// The cfg parameter from struts-config.xml is always discarded. Only the joined "messages"
		// list is used, so the message-resources parameter attribute has no effect here.
		cfg = BeanStruts.concatConfigValue("messages");
		// The parent class splits this joined string on commas, so each list entry may itself hold
		// several comma-separated names.
		return super.createResources(cfg);
	}
}
