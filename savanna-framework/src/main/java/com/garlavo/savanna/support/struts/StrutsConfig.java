package com.garlavo.savanna.support.struts;

import java.util.List;

/**
 * Struts的动态配置类。
 * </p><p>
 * Struts是一个静态配置文件的框架，无法动态加载配置，这在一个非常特殊的场景使用时，显得比较尴尬，比如某个
 * <code>ActionForm</code>很特殊，它是一个配置项，要映射多个界面；再比如，某些界面根据Area、Portal、Feature会有不同的
 * <code>ActionForm</code>来控制等情况，就不是那么容易的了。
 * </p><p>
 * 该类欲实现一个比较简便的方法来解决类似的问题。
 * </p><p>
 * 达到这一目的，需要配合{@link BeanStruts},{@link BeanActionServlet},{@link BeanMessageFactory},{@link BeanTilesPlugin},
 * {@link BeanValidatorPlugIn}使用，以动态控制不同的Struts配置项。
 * </p><p>
 * 配置时，请将Struts的各项特殊配置，各种类型的配置项，都先转换成list的方式，这样转化成Java Bean就比较容易处理。
 * </p><pre>
 *  &lt;bean name="strutsConfig" class="com.garlavo.savanna.support.struts.StrutsConfig"&gt;
 *   &lt;property name="configs"&gt;
 *    &lt;list&gt;
 *     &lt;value&gt;/WEB-INF/classes/struts-config-user.xml&lt;/value&gt;
 *    &lt;/list&gt;
 *   &lt;/property&gt;
 *   &lt;property name="messages"&gt;
 *    &lt;list&gt;
 *     &lt;value&gt;iptv.common&lt;/value&gt;
 *    &lt;/list&gt;
 *   &lt;/property&gt;
 *   
 *   &lt;property name="tiles"&gt;
 *    &lt;list&gt;
 *     &lt;value&gt;/WEB-INF/tiles-base.xml,/WEB-INF/tiles-mausoleum.xml,/WEB-INF/tiles-portal.xml&lt;/value&gt;
 *    &lt;/list&gt;
 *   &lt;/property&gt;
 *   
 *   &lt;property name="validators"&gt;
 *    &lt;list&gt;
 *     &lt;value&gt;/org/apache/struts/validator/validator-rules.xml,/WEB-INF/classes/conf/validation.xml,/WEB-INF/classes/conf/validator-content.xml&lt;/value&gt;
 *    &lt;/list&gt;
 *   &lt;/property&gt;
 *  &lt;/bean&gt;
 * </pre>
 * 
 * @see BeanStruts
 * @see BeanActionServlet
 * @see BeanMessageFactory
 * @see BeanTilesPlugin
 * @see BeanValidatorPlugIn
 */
public class StrutsConfig {
	private String name;
	
	/**
	 * Each list is joined by BeanStruts.concatConfigValue under its property name. "configs" feeds
	 * BeanActionServlet, "messages" BeanMessageFactory, "tiles" BeanTilesPlugin, and "validators"
	 * BeanValidatorPlugIn. Renaming a property breaks the literal name passed by its consumer.
	 */
	private List configs;
	/**
	 * Entries are resource base names. MultiFilePropertyMessage turns their dots into path
	 * separators before loading.
	 */
	private List messages;
	private List tiles;
	private List validators;
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the configs.
	 */
	public List getConfigs() {
		return configs;
	}
	/**
	 * @param configs The configs to set.
	 */
	public void setConfigs(List configs) {
		this.configs = configs;
	}
	/**
	 * @return Returns the messages.
	 */
	public List getMessages() {
		return messages;
	}
	/**
	 * @param messages The messages to set.
	 */
	public void setMessages(List messages) {
		this.messages = messages;
	}
	/**
	 * @return Returns the tiles.
	 */
	public List getTiles() {
		return tiles;
	}
	/**
	 * @param tiles The tiles to set.
	 */
	public void setTiles(List tiles) {
		this.tiles = tiles;
	}
	/**
	 * @return Returns the validators.
	 */
	public List getValidators() {
		return validators;
	}
	/**
	 * @param validators The validators to set.
	 */
	public void setValidators(List validators) {
		this.validators = validators;
	}
}
