/*
 * Checks that every URL the web application exposes is covered by an ACL record or by the
 * configured open-URL list, and fails with the uncovered paths otherwise. check() requires WebApp
 * to be initialized first, then reads the ACLs from the user service inside a transaction. It then
 * gets the candidate URLs from getUrls(), which merges the web.xml servlet url-patterns with the
 * top-level entries of the web content directory. Each path is tested against two UrlMatcher
 * instances, one built from the ACLs and one from openUrls.
 */
package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.AppCheck;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.NLDomXpath;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.common.util.XmlUtil;
import com.garlavo.savanna.security.user.UserAcl;
import com.garlavo.savanna.security.user.UserService;
import com.garlavo.savanna.support.hibernate.HibernateSessionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UrlScanner extends AppCheck
{
	private UserService userService;
	private List openUrls = new ArrayList();

	public UrlScanner()
	{
	}

	public void setUserService(UserService userService)
	{
		this.userService = userService;
	}

	public void setOpenUrls(List openUrls)
	{
		this.openUrls = openUrls;
	}

	protected void check() throws Exception
	{
		ServletContext sc = WebApp.getServletContext();
		if (sc == null)
			throw new IllegalStateException("WebApp is not initialized");

		UserAcl acl[] = null;
		// the ACLs are read in a transaction of their own, the Hibernate session closed after it
		boolean txn = TransactionUtil.begin();
		try
		{
			if (userService != null)
				acl = userService.getAcls(2);
		}
		finally
		{
			// Runs whether or not getAcls throws, so the transaction is always rolled back and the
			// session-close event is always published.
			TransactionUtil.rollback(txn);
			EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
		}
		// A null userService leaves acl null, so it also reaches this failure.
		if (acl == null || acl.length == 0)
			fail("No ACL defined");
		else
			log.info("ACL records: " + acl.length);
		log.info("Open urls: " + openUrls.size());
		List actions = getUrls(sc);
		log.info("All urls to check: " + actions.size());
		List misses = new ArrayList();
		UrlMatcher aclMatcher = new UrlMatcher(acl);
		UrlMatcher openMatcher = new UrlMatcher(openUrls);
		for (Iterator itr = actions.iterator(); itr.hasNext();)
		{
			String path = (String) itr.next();
			// A path counts as a miss only when neither matcher returns a match.
			if (aclMatcher.matches(path) == null && openMatcher.matches(path) == null)
				misses.add(path);
		}

		if (!misses.isEmpty())
			fail(misses);
	}

	public List getUrls(ServletContext sc)
	{
		List urls = new ArrayList();
		try
		{
			Document doc = XmlUtil.load(Config.getURL("web.xml"), false);
			NLDomXpath xpath = new NLDomXpath();
			// The url-pattern text nodes are selected relative to the document's first child node,
			// so only servlet mappings count here, not filter mappings.
			List nodes = xpath.selectNodes(doc.getFirstChild(), "servlet-mapping/url-pattern/text()");
			Iterator nodesItr = nodes.iterator();
			while (nodesItr.hasNext())
			{
				Node node = (Node) nodesItr.next();
				urls.add(node.getNodeValue().trim());
			}
			log.info("Servlet urls: " + urls.size());
		}
		catch (Exception e)
		{
			throw new NestedRuntimeException("Failed to load/parse web.xml", e);
		}

		// Lists only the direct children of the parent of the config home path, without recursion;
		// with the default home of /WEB-INF this is the web root, so entries "index.jsp" and
		// "WEB-INF" become "/index.jsp" and "/WEB-INF".
		File webContent = new File(Config.getHomePath() + "/..");
		String files[] = webContent.list();
		if (files == null || files.length < 1)
		{
			throw new IllegalStateException("Not web content dir: " + webContent);
		}
		else
		{
			log.info("Web content urls: " + files.length);
			for (int i = 0; i < files.length; i++)
				urls.add("/" + files[i]);

			return urls;
		}
	}

	protected static Logger log = Logger.getInstance(UrlScanner.class);

}
