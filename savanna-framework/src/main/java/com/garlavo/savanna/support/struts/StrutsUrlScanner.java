/*
 * Adds every Struts action path from all modules to the URL scan, placing them ahead of the URLs
 * the parent scanner finds.
 */
package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.support.web.UrlScanner;

import java.util.List;

import javax.servlet.ServletContext;

/**
 * <p> 扩展{@link UrlScanner}，在本对象中扫描到所有struts的路径
 * </p>
 */
public class StrutsUrlScanner extends UrlScanner {
	
	public List getUrls(ServletContext sc){
		List actions=StrutsUtil.listActions(null, sc);
		log.info("Struts actions: " + actions.size());
		actions.addAll(super.getUrls(sc));
		return actions;
	}
}
