package com.garlavo.savanna.common.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath on DOM nodes, with the node lists as java.util.Lists.
 */
public class NLDomXpath
{
  /**
   * The nodes an XPath expression selects.
   *
   * @param context the node the expression is relative to
   * @param xpath the expression, e.g. <code>servlet-mapping/url-pattern/text()</code>
   * @return a list of {@link Node}s
   */
  public List selectNodes(Node context, String xpath) throws XPathExpressionException
  {
    // A new factory and XPath are made on each call, so no XPath object is shared between threads.
    NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
    List list = new ArrayList();
    // An expression that selects nothing gives an empty list, not null.
    for (int i = 0; i < nodes.getLength(); i++)
      list.add(nodes.item(i));
    return list;
  }
}
