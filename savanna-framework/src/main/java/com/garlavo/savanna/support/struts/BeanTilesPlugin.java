/*
 * Tiles plug-in whose definitions-config property is filled with the tiles entries joined from all
 * StrutsConfig beans.
 */
package com.garlavo.savanna.support.struts;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.PlugInConfig;
import org.apache.struts.tiles.TilesPlugin;

/**
 * Bean配置的TilesPlugin实现，将Bean中的tiles配置合并后作为definitions-config传给Struts。
 */
public class BeanTilesPlugin extends TilesPlugin {

	public void init(ActionServlet servlet, ModuleConfig moduleConfig) throws ServletException {
		super.init(servlet, moduleConfig);
	}

	public void setCurrentPlugInConfigObject(PlugInConfig plugInConfigObject) {
		// The joined value is added to the plug-in configuration before the superclass receives
		// that configuration object.
		plugInConfigObject.addProperty( "definitions-config", BeanStruts.concatConfigValue("tiles"));
		super.setCurrentPlugInConfigObject(plugInConfigObject);
	}
}
