package com.garlavo.savanna.support.struts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.util.ModuleUtils;

/**
 * <p> struts {@link ModuleUtils}的助手类，可以在web应用启动时候调用listActions列出所有的action
 * </p><p>
 * 在正常调用resource url时，如果不存在，则会抛出异常fileNotFound，本助手类，主要是作为一个管理类使用，将所有存在的资源以列表的形式列出，
 * 这样，就可以通过对比，来决定某些服务action是否存在，来启用或禁用某项服务。
 * </p>
 * 
 * @see ModuleUtils
 */
public class StrutsUtil {

	/**
	 * The default module name is a zero-length string.
	 */
	public static final String DEFAULT_MODULE = "";
	
	/**
	 * {@link ModuleUtils}加载所有的action，返回一个列表
	 * 
	 * @param module 要侦听的module，可以为空，为空加载所有的module
	 * @param ctx servletContext对象
	 * @return 返回一个包含所有action的列表
	 */
	public static List listActions(String module,ServletContext ctx) 
	{
		if(ctx==null) 
		{
			throw new IllegalArgumentException("No servlet context passed in");
		}
		List list=new ArrayList();
		// A null module lists the default module first, then every registered prefix.
		if(module==null)
		{
			String[] prefixes =ModuleUtils.getInstance().getModulePrefixes(ctx);
			list.addAll(listActions(DEFAULT_MODULE, ctx));
			for(int i=0;i<prefixes.length;i++)
			{
				String prefix=prefixes[i];
				list.addAll(listActions(prefix, ctx));
			}
		}else
		{
			// Identify the module configuration we are using
			ModuleConfig mc = ModuleUtils.getInstance().getModuleConfig(module, ctx);
			ActionConfig[] all = mc.findActionConfigs();
			for (int i = 0; i < all.length; i++) 
			{
				ActionConfig config=all[i];
				// Paths carry the module prefix: module "/admin" with action "/edit" gives
				// "/admin/edit". The default module adds nothing.
				list.add(module + config.getPath());
			}
		}
		return list;
	}
}
