/*
 * Factory that passes the comma-separated config string and its returnNull flag to
 * MultiFilePropertyMessage, which loads every listed bundle.
 */
package com.garlavo.savanna.support.struts;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * 创建可从多个逗号分隔的属性文件加载消息的资源类。
 */
public class MultiFileMessageFactory extends MessageResourcesFactory {
	static final long serialVersionUID = 6649182303745045198L;

	public MessageResources createResources(String cfg) {
		return new MultiFilePropertyMessage(this, cfg, returnNull);
	}
}
