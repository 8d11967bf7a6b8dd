/*
 * Struts exception handler with four steps. It first turns convertible runtime exceptions into
 * ModuleException, then lets the standard handler pick the forward and record the error, and then
 * ends and restarts the current transaction. Finally it expands ${name} placeholders in the
 * forward path from request attributes, request parameters, DynaActionForm fields or system
 * properties. The result is a new ActionForward built only from the expanded path.
 */
package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.common.util.UrlUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;
import org.apache.struts.util.ModuleException;

/**
 * Struts页面异常处理ExceptionHandler
 * </p><p>
 * 页面所有请求捕获运行异常，通过配置可以将所有的异常指定到一个特定的页面，
 * 该页面允许接受是一个URL，一个URL传入过去的时候，可以配置一个${xx}属性，通过解析该属性，将异常原因传入到界面中。
 * </p><pre>
 * 使用方法，请配置struts-config.xml:
 * 		&lt;global-exceptions handler="com.garlavo.savanna.support.struts.PageExceptionHandler"&gt;
 * 			&lt;exception type="java.lang.Throwable"&gt;
 * 				&lt;handler type="com.garlavo.savanna.support.struts.PageExceptionHandler"/&gt;
 * 			&lt;/exception&gt;
 * 		&lt;/global-exceptions&gt;
 * 
 * 		&lt;global-forwards&gt;
 * 			&lt;forward path="/error.jsp?error_zhs=${errors.header}&amp;error_en=${errors.header.en}&amp;key=${errors.footer}"/&gt;
 * 		&lt;/global-forwards&gt;
 * </pre><p>
 * 该异常类可以通过捕获异常，并将异常的错误转发到一个错误界面中。
 * </p>
 */
public class PageExceptionHandler extends ExceptionHandler {

	private Logger log = Logger.getInstance(this.getClass());
	
	protected void logException(Exception e) {
        // A ModuleException is logged at debug level only, and every other exception at error
        // level.
        if(e instanceof ModuleException){
        	log.debug(e);
        }else
        	log.error(e);
    }
	
	public ActionForward execute(Exception ex, ExceptionConfig ae, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		Exception e=ex;
		// support Runtime Exception convert to ModuleException, for <html:error>
		if(e instanceof IModuleExceptionConverter){
			ModuleException me = ((IModuleExceptionConverter) e).convert();
			// When the converter returns null, the original exception goes to the standard handler
			// unchanged.
			if(me!=null)e=me;
		}
		ActionForward forward = super.execute(e, ae, mapping, form, request, response);
		// The rollback and the new begin run only after the superclass has chosen the forward.
		TransactionUtil.rollback(true);
		TransactionUtil.begin();
		// The new forward carries only the expanded path. Other settings of the chosen forward,
		// such as redirect, are not copied.
		return new ActionForward(expand(request, form, forward.getPath()));
	}

	private String expand(HttpServletRequest request, ActionForm form, String path){
		StringBuffer buf = new StringBuffer();
		int start, pos = 0;
		// Text between placeholders is copied as is, and pos then moves to the closing brace of
		// the current placeholder.
		while((start=path.indexOf("${", pos))>=0){
			buf.append(path.substring(pos, start));
			pos = path.indexOf("}", start+2);
			// An unclosed "${" copies the rest of the path literally and ends the loop.
			if(pos<0){
				buf.append(path.substring(start));
				break;
			}
			
			String f = path.substring(start+2, pos);
			
			// Lookup order is request attribute, then request parameter, then DynaActionForm
			// field, then system property; the first non-null value wins.
			Object v = request.getAttribute(f);
			if(v==null)v=request.getParameter(f);
			if(v==null && form instanceof DynaActionForm)
				v=((DynaActionForm)form).getMap().get(f);
			if(v==null)
				v=System.getProperty(f);
			// An unresolved name expands to nothing. A value is URL-encoded only when a '?' comes
			// before the placeholder, so in "/error.jsp?key=${errors.footer}" the value is
			// encoded, while a placeholder before the query is inserted as is.
			if(v!=null){
				// URL-encoded in the query string
				buf.append(path.lastIndexOf('?', start)>=0 ? UrlUtil.encode(v.toString()) : v);
			}
			// skip the closing brace
			pos++;
		}
		// pos is -1 after the unclosed-placeholder break, which keeps the tail from being appended
		// twice. Otherwise any text after the last closing brace, or the whole path when there is
		// no placeholder, is copied.
		if(pos>=0 && pos<path.length())buf.append(path.substring(pos));
		return buf.toString();
	}
}
