/*
 * Changes a generated WSDL document in place so that each array complex type listed in
 * arrTypeReplaceMap gives its item element a chosen name, then returns the same document.
 */
package com.garlavo.savanna.support.ws;

import com.garlavo.savanna.common.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomerWebServiceSupport implements WebServiceSupport {

	/**
	 * Keys are complexType name attributes, and values are the new names for the element nested
	 * first inside that type; e.g. ArrayOfPrice gives "prices".
	 */
	private static Map<String, String> arrTypeReplaceMap = null;
	
	static {
		arrTypeReplaceMap = new HashMap<String, String>();
		arrTypeReplaceMap.put("ArrayOfProductAttr", "productAttrs");
		arrTypeReplaceMap.put("ArrayOfActivity", "activities");
		arrTypeReplaceMap.put("ArrayOfProductAssoc", "assocs");
		arrTypeReplaceMap.put("ArrayOfPrice", "prices");
		arrTypeReplaceMap.put("ArrayOfOrderItem", "orderItems");
		arrTypeReplaceMap.put("ArrayOfServiceDetails", "details");
	}
	
	/*
	Renames the element of each known array complex type in the generated WSDL.
	*/
	public Document postProcessWSDL(Document doc) {
		//change name of array items
		Node $types = null;
		NodeList nodes = doc.getFirstChild().getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);

			// Only the first child of the root named wsdl:types is used, matched ignoring case.
			// Without one, the document comes back unchanged.
			if (node.getNodeName().equalsIgnoreCase("wsdl:types")) {
				$types = node;
				break;
			}
		}
		if ($types != null) {
			nodes = $types.getFirstChild().getChildNodes();
			for (int i=0; i<nodes.getLength(); i++) {
				Node type = nodes.item(i);
				// Unlike the types lookup, this match is exact and unprefixed, so a node named
				// "xsd:complexType" is skipped.
				if (!type.getNodeName().equals("complexType") || !(type instanceof Element))
					continue;
				
				Element typeEle = (Element) type;
				String attrName = typeEle.getAttribute("name");
				if (TextUtil.isEmpty(attrName) || !arrTypeReplaceMap.containsKey(attrName))
					continue;
					
				// The first child of the type's first child is taken as the item element whose
				// name is replaced.
				Element arrDefEle = (Element) typeEle.getFirstChild().getFirstChild();
				arrDefEle.setAttribute("name", arrTypeReplaceMap.get(attrName).toString());
			}
		}
			
		return doc;
	}

}
