package com.garlavo.savanna.support.struts;

import org.apache.struts.util.ModuleException;

/**
 * <p> Struts异常转换接口
 * </p><p>
 * 一个实现类，如果支持转换成MoudleException的形式，则可以通过{@link PageExceptionHandler}来转换Action的返回值，
 * 转换之后的结果，相当于返回到某一个特殊的错误返回页面。
 * </p><p>
 * 详情请参考：{@link StrutsBaseRuntimeException}
 * </p>
 *
 * @see StrutsBaseRuntimeException
 */
public interface IModuleExceptionConverter {
	/**
	 * 是否可以转换成MoudleException
	 * 
	 * @return 是否支持转换
	 */
	boolean isSupportConverting();
	/**
	 * 如果支持转换，则返回转换后的MoudleException
	 * 
	 * @return 返回转换成功的MoudleException
	 */
	ModuleException convert();
}
