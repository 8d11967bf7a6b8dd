/*
 * Request processor that runs each Action inside a transaction. It begins a transaction before
 * execute and commits after a normal return. Any exception goes to the standard Struts
 * processException, which picks the forward returned in that case.
 */
package com.garlavo.savanna.support.struts;

import com.garlavo.savanna.common.util.TransactionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.RequestProcessor;

/**
 * <p> 支持事务的request process,在Action的执行外围进行事务支持。
 * </p>
 *
 * @see RequestProcessor
 */
public class TransactionRequestProcessor extends RequestProcessor {

	protected ActionForward processActionPerform(HttpServletRequest request, HttpServletResponse response, Action action, ActionForm form, ActionMapping mapping)
		throws IOException, ServletException {
		boolean txn = TransactionUtil.begin();
		try {
			ActionForward forward = action.execute(mapping, form, request, response);
			
			// txn is replaced with commit's result, and that value is what the finally block
			// passes to rollback. The finally block runs on both the normal path and the exception
			// path, after processException has returned.
			txn = TransactionUtil.commit(txn);
			return forward;
		} catch (Exception e) {
			return processException(request, response, e, form, mapping);
		} finally {
			TransactionUtil.rollback(txn);
		}
	}
}
