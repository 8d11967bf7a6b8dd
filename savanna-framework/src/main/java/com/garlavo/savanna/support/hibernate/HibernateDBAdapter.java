/*
 * Rewrites Hibernate mapping XML for MySQL; when dbType is any other value, the input stream is
 * returned untouched. For MySQL the document is parsed and the children of hibernate-mapping are
 * walked recursively. Query text goes through DBAdapter.adapt and property column names through
 * DBAdapter.convertReservedWords, and the document is re-serialized into a new UTF-8 byte stream.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.db.DBAdapter;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HibernateDBAdapter {

	private static final Logger m_log = Logger.getInstance(HibernateDBAdapter.class);

	/**
	 * Adapts a hibernate mapping file for MySQL; for any other dbType the
	 * stream is returned unchanged.
	 */
	public static InputStream convertMappingFileInputStream(String dbType, InputStream is) throws Exception {
		// The comparison is exact and case-sensitive.
		if (!"MySQL".equals(dbType)) {
			return is;
		}
		if (m_log.isDebugEnabled()) {
			m_log.debug("Convert hbm for " + dbType);
		}
		try {
			Document document = XmlUtil.load(is, false);
			Node hibernateMappingNode = XmlUtil.getNode(document, "hibernate-mapping");
			convertHibernateMappingNode(dbType, hibernateMappingNode);
			String convertedContent = XmlUtil.toString(document);
			if (m_log.isDebugEnabled())
				m_log.debug(convertedContent);
			return new ByteArrayInputStream(convertedContent.getBytes("UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// On the MySQL path the input is always closed, because the returned stream is a new
			// in-memory copy; a close failure is only logged.
			try {
				is.close();
			} catch (IOException ex) {
				m_log.error(ex);
			}
		}
	}

	private static void convertHibernateMappingNode(String dbType, Node hibernateMappingNode) {
		Element nodes[] = XmlUtil.getChildElements(hibernateMappingNode);
		for (int n = 0; n < nodes.length; n++)
			convertElement(dbType, nodes[n], hibernateMappingNode);

	}

	/**
	 * query and sql-query elements have their non-blank text and CDATA children rewritten.
	 * property elements with a column attribute have that attribute rewritten. All other elements
	 * are descended into, but children of the first two kinds are not visited.
	 */
	private static void convertElement(String dbType, Element element, Node parentElement) {
		if ("sql-query".equals(element.getNodeName()) || "query".equals(element.getNodeName())) {
			// adapt the text / CDATA content of the query
			NodeList list = element.getChildNodes();
			for (int n = 0; n < list.getLength(); n++) {
				Node node = list.item(n);
				if (((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE))
						&& (!node.getNodeValue().trim().equals(""))) {
					node.setNodeValue(DBAdapter.adapt(dbType, node.getNodeValue()));
				}
			}

		} else if ("property".equals(element.getNodeName()) && (element.hasAttribute("column"))) {
			element.setAttribute("column",
					DBAdapter.convertReservedWords(dbType, XmlUtil.getAttribute(element, "column", null)));
		} else {
			Element childElements[] = XmlUtil.getChildElements(element);
			for (int n = 0; n < childElements.length; n++) {
				convertElement(dbType, childElements[n], element);
			}

		}
	}

}
