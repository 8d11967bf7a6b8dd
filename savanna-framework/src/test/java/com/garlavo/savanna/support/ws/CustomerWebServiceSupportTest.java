/*
 * Checks that postProcessWSDL renames the item element of ArrayOfPrice to prices and leaves the
 * item element of ArrayOfTerm unchanged.
 */
package com.garlavo.savanna.support.ws;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CustomerWebServiceSupportTest
{
    @Test
    public void renamesTheItemsOfKnownArrayTypes() throws Exception
    {
        // the types of a WSDL as Axis's emitter builds them (no white space between the elements)
        String wsdl = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'><wsdl:types>"
            + "<schema xmlns='http://www.w3.org/2001/XMLSchema'>"
            + "<complexType name='ArrayOfPrice'><sequence><element name='item' type='impl:Price' maxOccurs='unbounded'/></sequence></complexType>"
            + "<complexType name='ArrayOfTerm'><sequence><element name='item' type='impl:Term' maxOccurs='unbounded'/></sequence></complexType>"
            + "</schema></wsdl:types></wsdl:definitions>";
        // The WSDL has no whitespace between elements, so the DOM holds no text nodes and
        // first-child navigation reaches elements directly.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(wsdl)));
        doc = new CustomerWebServiceSupport().postProcessWSDL(doc);
        // Walks from definitions to types to schema. Below, each complexType leads to its sequence
        // and then to its single element.
        Element schema = (Element) doc.getDocumentElement().getFirstChild().getFirstChild();
        assertEquals("prices", ((Element) schema.getChildNodes().item(0).getFirstChild().getFirstChild()).getAttribute("name"));
        assertEquals("item", ((Element) schema.getChildNodes().item(1).getFirstChild().getFirstChild()).getAttribute("name"));
    }
}
