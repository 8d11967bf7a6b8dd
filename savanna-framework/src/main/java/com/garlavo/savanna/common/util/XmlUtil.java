/*
 * Converts between XML text, DOM trees, nested maps and Java objects, and finds nodes or
 * attributes along dot-separated tag paths. Parsing builds a DocumentBuilderFactory with external
 * general and parameter entities switched off. The load and validate paths also attach
 * LocalResolver for DTDs, and the load paths report problems through XMLErrorHandler. Saving
 * copies a DOM to a stream through an identity Transformer, and toString reuses save on an
 * in-memory buffer. toMap folds elements into maps keyed by local name, gathering repeated tags
 * into lists, and toObject hands that map to BeanUtil; toXml walks the other way, writing maps,
 * arrays, dates and bean getters as nested tags into an XmlBuffer.
 */
package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.io.NestedIOException;
import com.garlavo.savanna.common.logger.Logger;

import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Represent the util class for handling XML.
 */
public class XmlUtil
{

  /**
   * Separator that getXmlLevel and getAllTagName split on, so it defines the path syntax ("A.B.C")
   * accepted by getNode and getAttributeValue.
   */
  private static char symbol = '.';

  
	/**
	 * A map passed to toXml may hold this key; its value then names the map's element instead of
	 * the tag the caller chose, and addElement skips the key when writing child elements.
	 */
	public static final String MAP_TAG = "$MAP_TAG";
	
	private XmlUtil()
	{
	}
	
  /**
   * Only direct children are returned, not deeper descendants, and text, comment and other
   * non-element nodes are dropped; a null node gives an empty array rather than null, so callers
   * can loop without a check.
   */
  public static Element[] getChildElements(Node node)
  {
    if(node == null)
      return new Element[0];
    final NodeList nodes = node.getChildNodes();
    final List list = new ArrayList();
    for(int n = 0; n < nodes.getLength(); n++)
      if(nodes.item(n) instanceof Element)
        list.add(nodes.item(n));
    return (Element[])list.toArray(new Element[list.size()]);
  }

  /**
   * Returns the first direct child element whose tag name matches, compared through
   * ClassUtil.equals. getTagName is the qualified name, so a prefixed element such as "ns:item" is
   * not found by "item". Returns null for a null node or no match.
   */
  public static Element getFirstChildElement(Node node, String tagName)
  {
    if(node == null)
      return null;
    final NodeList nodes = node.getChildNodes();
    for(int n = 0; n < nodes.getLength(); n++)
    {
      final Node item = nodes.item(n);
      if((item instanceof Element) && ClassUtil.equals(tagName, ((Element)item).getTagName()))
        return (Element)item;
    }

    return null;
  }

  public static String getInnerText(Node node, String tagName)
  {
    // Returns null when no such child exists, which lets callers tell a missing element apart from
    // one with no text.
    final Element elem = getFirstChildElement(node, tagName);
    if(elem == null)
      return null;
    else
      return getInnerText(elem);
  }

  /**
   * Returns the first direct child element whose named attribute equals value; value is the
   * receiver of equals, so it must not be null, while a null node simply yields null.
   */
  public static Element getChildByAttribute(Node node, String name, String value)
  {
    if(node != null)
    {
      final NodeList nodes = node.getChildNodes();
      for(int n = 0; n < nodes.getLength(); n++)
        if(nodes.item(n) instanceof Element)
        {
          final Element e = (Element)nodes.item(n);
          if(value.equals(e.getAttribute(name)))
            return e;
        }

    }
    return null;
  }

  public static String getAttribute(Element e, String name, String value)
  {
    // The fallback is used only when the element is null or lacks the attribute; an attribute that
    // is present wins even if its text is blank.
    return e != null && e.hasAttribute(name) ? e.getAttribute(name) : value;
  }

  /**
   * Concatenates getNodeValue of each direct child in order, so text and CDATA children contribute
   * their content but text nested inside child elements is not gathered recursively.
   */
  public static String getInnerText(Node node)
  {
    StringBuffer buf = new StringBuffer();
    NodeList list = node.getChildNodes();
    for(int n = 0; n < list.getLength(); n++)
      buf.append(list.item(n).getNodeValue());

    return buf.toString();
  }

  /**
   * Create a document object model (DOM) document,
   */
  public static Document createDocument()
    throws ParserConfigurationException
  {
    // Uses the factory defaults (not namespace aware, no features changed) and returns an empty
    // document for building by hand.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    return db.newDocument();
  }

  /**
   * Create a document via a string.
   *
   * @param xmlContent The xml string format.
   * @return Document The document object.
   */
  public static Document createDocumentByContent(
    String xmlContent)
    throws Exception {

    // Null or empty content returns null instead of raising a parse error, so callers must check
    // the result.
    if (TextUtil.isEmpty(xmlContent)) {
      return null ;
    }

    // Parses with the namespace-aware builder below; malformed content surfaces as a SAXException
    // from this method.
    DocumentBuilder builder = XmlUtil.getDocumentBuilder();
    Document  doc = builder.parse(new InputSource(new StringReader(xmlContent)));

    return doc; 
  }


  /**
   * Create a namespace-aware, non-validating document builder.
   *
   */
  public static DocumentBuilder getDocumentBuilder()
    throws ParserConfigurationException {
    // A fresh factory and builder are made on every call, so no parser state is shared between
    // callers.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    // With namespace awareness, elements keep their prefix in the node name and expose their
    // namespace URI.
    factory.setNamespaceAware(true);
    factory.setValidating(false); 
    // do not resolve external entities or external DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // This feature is specific to Apache-derived parsers such as the JDK's built-in one; on a
    // factory that does not support it, setFeature throws ParserConfigurationException.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    DocumentBuilder builder =  factory.newDocumentBuilder();
    
		return builder;
	}

  /**
   * Deserialize a XML object into DOM object.
   *
   * @param is
   *            the input stream for the xml file.
   * @param validating
   *            turn on or off the validating function of the parser.
   * @return the dom document.
   */
  public static Document load(InputStream is, boolean validating)
    throws IOException
  {
    try
    {
      // Unlike getDocumentBuilder, this factory is not namespace aware. Because XMLErrorHandler
      // logs and returns instead of throwing, validation errors and warnings are reported but do
      // not stop the parse.
      DocumentBuilderFactory dbf = newDocumentBuilderFactory(validating);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(new XMLErrorHandler());
      db.setEntityResolver(new LocalResolver());
      return db.parse(is);
    }
    catch(IOException ex)
    {
      // IOException passes through unchanged; any other throwable, including SAXException and
      // configuration errors, is wrapped in NestedIOException so callers handle a single checked
      // type.
      throw ex;
    }
    catch(Throwable th)
    {
      throw(new NestedIOException(th));
    }
  }

  /**
   * Deserialize a XML object into DOM object.
   *
   * @param is  the input stream for the xml file.
   * @param validating
   *            turn on or off the validating function of the parser.
   * @param encoding The encoding. If it is empty, the parser's default encoding is used.
   * @return the dom document.
   */
  public static Document load(InputStream is, boolean validating, String encoding)
    throws IOException {

      InputSource inputSource = new InputSource(is);

    // Test the encoding.
      if (!TextUtil.isEmpty(encoding)) {
        inputSource.setEncoding(encoding);
    }

    try {

      DocumentBuilderFactory dbf = newDocumentBuilderFactory(validating);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(new XMLErrorHandler());
      db.setEntityResolver(new LocalResolver());

      return db.parse(inputSource);
    }
    catch(IOException ex) {
      throw ex;
    }
    catch(Throwable th) {
      throw(new NestedIOException(th));
    }
  }


  /**
   * Parses with validation on and returns nothing: returning normally means the input raised no
   * warning, error or fatal error.
   */
  public static void validateXml(InputStream is)
    throws java.io.IOException, org.xml.sax.SAXException {
    
    try
    {
      DocumentBuilderFactory dbf = newDocumentBuilderFactory(true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setEntityResolver(new LocalResolver());
			
			// All three callbacks rethrow, so even the first warning aborts the parse and reaches
			// the caller as a SAXException.
			db.setErrorHandler(new ErrorHandler() {
				public void fatalError(SAXParseException ex) throws SAXException {
					throw ex;
				}
				public void error(SAXParseException ex) throws SAXException {
					throw ex;
				}
				public void warning(SAXParseException ex) throws SAXException {
					throw ex;
				}
			});
			
      db.parse(is);
			
    }
    catch(IOException ex)
    {
      throw ex;
    }
		catch(SAXException ex)
		{
			throw ex;
		}
    catch(Throwable th)
    {
      throw(new NestedIOException(th));
    }
  }


  /**
   * Deserialize a XML object into DOM object.
   *
   * @param url
   *            the url for the xml file.
   * @param validating
   *            turn on or off the validating function of the parser.
   * @return the dom document.
   */
  public static Document load(URL url, boolean validating)
    throws IOException
  {
    try{
      // A null URL yields null rather than an exception; the check comes before any parser is
      // built.
      if(url == null)
        return null;
      DocumentBuilderFactory dbf = newDocumentBuilderFactory(validating);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(new XMLErrorHandler());
      db.setEntityResolver(new LocalResolver());
      // Parsing by the URL's string form makes it the document's system id, so relative DTD
      // references resolve against it before LocalResolver sees them.
      return db.parse(url.toString());
    }
    catch(IOException ex)
    {
      throw ex;
    }
    catch(Throwable th)
    {
      throw(new NestedIOException(th));
    }
  }


  /**
   * Create a document builder factory that does not resolve external entities.
   */
  private static DocumentBuilderFactory newDocumentBuilderFactory(boolean validating)
    throws ParserConfigurationException
  {
    // Only entity expansion is switched off here; external DTDs are instead routed through the
    // LocalResolver that each caller installs.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(validating);
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return dbf;
  }

  /**
   * Serialize a DOM object into an output stream, which is closed afterwards.
   *
   * @param os
   *            the output stream.
   * @param document
   *            the xml document.
   */
  public static void save(OutputStream os, Document document)
    throws IOException
  {
    try
    {
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer xformer = factory.newTransformer();
      // An identity transform from a DOMSource does not write the DocumentType node, so the
      // doctype is carried over through the system and public id output properties.
      DocumentType type = document.getDoctype();
      if(type != null)
      {
        xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, type.getSystemId());
        if(type.getPublicId() != null) xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, type.getPublicId());
      }
      xformer.transform(new DOMSource(document), new StreamResult(os));
      // On success the stream is closed here, so callers must not write to it afterwards; when the
      // transform throws, closing it falls to the caller.
      os.close();
      return;
    }
    catch(IOException ex)
    {
      throw ex;
    }
    catch(Throwable th)
    {
      // TransformerException and other non-IO failures are wrapped so that callers handle only
      // IOException.
      throw(new NestedIOException(th));
    }
  }

  /**
   * Save a DOM document to the given URL.
   */
  public static void save(URL url, Document document)
    throws IOException
  {
    // The stream comes from UrlUtil and is closed by the save call on success.
    save(UrlUtil.getOutputStream(url), document);
  }

  /**
   * Resolves DTDs from the classpath (by file name, also under "/dtd/"),
   * falling back to the default resolution.
   */
  static class LocalResolver implements EntityResolver
  {
    /**
     * Records whether the most recent resolveEntity call found a local DTD; it is reset at the
     * start of every call, so it reflects only the latest entity.
     */
    private boolean hasDTD = false;

    public LocalResolver()
    {
    }

    // looks the DTD file up on the classpath; anything not found there resolves to an empty source
    public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException, IOException
    {
      URL url;
      hasDTD = false;

      // The system id must be an absolute URL; otherwise the constructor throws
      // MalformedURLException, an IOException that propagates out of the parse.
      url = new URL(systemId);
      
      String dtd = url.getPath();

      // Keeps only the file name, e.g. a path of "/a/b/config.dtd" becomes "config.dtd", which is
      // then looked up locally whatever host or directory the document named.
      int k = dtd.lastIndexOf("/");
      if (k >= 0) {
        dtd = dtd.substring(k+1);
      }
     
        if(dtd != null && dtd.length() > 0)
      {
          // Lookup order is: the class's own loader relative to its package, then "/dtd/" on that
          // loader, then the thread's context class loader with the bare name, and finally with
          // the "/dtd/" prefix.
          if((url = getClass().getResource(dtd)) == null) {
            url = getClass().getResource("/dtd/" + dtd);
        }

        final ClassLoader cl = Thread.currentThread().getContextClassLoader();

        if(url == null && (url = cl.getResource(dtd)) == null) {
            url = cl.getResource("/dtd/" + dtd);
        }
        
        if(url != null)
        {
          // The opened stream is handed to the parser inside the InputSource, which reads it; only
          // the public id is attached to it.
          final InputStream dtdStream = url.openStream();
          final InputSource inputSource = new InputSource(dtdStream);
          inputSource.setPublicId(publicId);
          hasDTD = true;
          return inputSource;
        }
      }

      // When no local copy exists, the parser gets an empty DTD instead of fetching the remote
      // one, so any declarations it would have supplied are simply absent.
      InputSource empty = new InputSource(new StringReader(""));
      empty.setPublicId(publicId);
      empty.setSystemId(systemId);
      return empty;
    }

    public boolean hasDTD()
    {
      return hasDTD;
    }
  }


  /**
   * Reports parse problems to the logger, or prints them when no logger is set.
   */
  private static class XMLErrorHandler implements ErrorHandler
  {
    /**
     * While m_log is null, each report is printed to standard error instead of going to a logger.
     */
    private Logger m_log = null;

    /**
     * Returning normally rather than rethrowing lets the parser carry on wherever it can recover.
     */
    public void fatalError(SAXParseException ex)
      throws SAXException
    {
      if(m_log == null)
        ex.printStackTrace();
      else
        m_log.fatal(ex);
    }

    public void error(SAXParseException ex)
      throws SAXException
    {
      if(m_log == null)
        ex.printStackTrace();
      else
        m_log.error(ex);
    }

    public void warning(SAXParseException ex)
      throws SAXException
    {
      if(m_log == null)
        ex.printStackTrace();
      else
        m_log.warn(ex);
    }
  }
  /**
	 * Get a node from a xml document.
	 *
	 * @param document The document.
	 * @param nodeUri The node URI with format : "AlertLevelsInfo.AlertLevel.AlertLevelAttribute" 
	 */
  public static Node getNode(Document document, String nodeUri)
    throws Exception
	{
    // Walks the path one segment at a time, matching node names case-insensitively. The first
    // segment is looked for among every element of the document in document order, so it can match
    // at any depth. Each later segment is looked for only among the direct children of the node
    // just matched. For "a.b", the first element named a anywhere is found, then its first direct
    // child b, which is returned.
    String[] allTagName = getAllTagName(nodeUri);
    Node node = null ;

		NodeList nodeList = document.getElementsByTagName("*") ;
		int nodeCount = nodeList.getLength();

    for(int j=0;j<allTagName.length;j++){   
      if (nodeCount > 0) {
        for(int i=0;i<nodeCount;i++)
        {
          node = nodeList.item(i);
          if (allTagName[j].equalsIgnoreCase(node.getNodeName())) {
            nodeList = node.getChildNodes();
            nodeCount = nodeList.getLength();
            break ;
          }else if((i == (nodeCount-1)) && (!allTagName[j].equalsIgnoreCase(node.getNodeName()))) {
            // Reached when the scan ends on the last item without a match; the message carries the
            // whole path.
            throw new Exception("XML_TAG_NOT_FOUND"+nodeUri);
          }
        }
      }else{
        // Reached when the matched node has no children left to search for the next segment.
        throw new Exception("XML_TAG_NOT_FOUND");
      }
		}

		return node;
	}
  
  /**
	 * Get a node below an element.
	 *
	 * @param element The xml element.
	 * @param nodeUri The node URI with format : "AlertLevelsInfo.AlertLevel.AlertLevelAttribute" 
	 */
  public static Node getNode(Element element, String nodeUri)
    throws Exception
	{
    // Same walk as the Document version, but the first segment is matched only among the element's
    // descendants, never the element itself.
    String[] allTagName = getAllTagName(nodeUri);
    Node node = null ;

		NodeList nodeList = element.getElementsByTagName("*") ;
		int nodeCount = nodeList.getLength();

    for(int j=0;j<allTagName.length;j++){   
      if (nodeCount > 0) {
        for(int i=0;i<nodeCount;i++)
        {
          node = nodeList.item(i);
          if (allTagName[j].equalsIgnoreCase(node.getNodeName())) {
            nodeList = node.getChildNodes();
            nodeCount = nodeList.getLength();
            break ;
          }else if((i == (nodeCount-1)) && (!allTagName[j].equalsIgnoreCase(node.getNodeName()))) {
            throw new Exception("XML_TAG_NOT_FOUND"+nodeUri);
          }
        }
      }else{
        throw new Exception("XML_TAG_NOT_FOUND");
      }
		}

		return node;
	}
  /**
	 * Get a attribute value from a xml document.
	 *
	 * @param document The xml document.
	 * @param attrUri The attribute URI with format : "AlertLevelsInfo.AlertLevel.AlertLevelAttribute" 
	 */
	public static String getAttributeValue(Document document, String attrUri)
    throws Exception
	{
		String attrName = null;
		String attrValue = null;
    // The last segment is the attribute name and the walk covers the others: for "Info.Level.code"
    // it finds Info, then its direct child Level, then reads Level's attribute code.
    int xmlLevel = getXmlLevel(attrUri);
    String[] allTagName = getAllTagName(attrUri);

    attrName = allTagName[xmlLevel -1];
		
    Node node = null ;

		NodeList nodeList = document.getElementsByTagName("*") ;
		int nodeCount = nodeList.getLength();

		for(int j=0;j<allTagName.length -1;j++){
    
      if (nodeCount > 0) {
        for(int i=0;i<nodeCount;i++)
        {
          node = nodeList.item(i);
          if (allTagName[j].equalsIgnoreCase(node.getNodeName())) {
            nodeList = node.getChildNodes();
            nodeCount = nodeList.getLength();
            break ;
          }else if((i == (nodeCount-1)) && (!allTagName[j].equalsIgnoreCase(node.getNodeName()))) {
            throw new Exception("XML_TAG_NOT_FOUND");
          }
        }
      }else{
        throw new Exception("XML_TAG_NOT_FOUND");
      }
		}

		// Tag names are matched case-insensitively during the walk, but getNamedItem matches the
		// attribute name exactly.
		NamedNodeMap namedNodeMap=node.getAttributes();
		Node mynode = namedNodeMap.getNamedItem(attrName);
    if (mynode == null) {
      throw new Exception("XML_TAG_ATTRIBUTE_NOT_FOUND"+attrUri);
    }

		attrValue = mynode.getNodeValue();

		return attrValue;
	}
  
  /**
	 * Get the xml level from a node URI.
	 *
	 * @param uri The node URI with format : "AlertLevelsInfo.AlertLevel.AlertLevelAttribute" 
	 */
  public static int getXmlLevel(String uri)
	{
		// Counts segments as separators plus one: "a.b.c" gives 3, "abc" gives 1, and "a..b" gives
		// 3, the middle segment being empty. stringLength tracks the length of the remaining
		// substring after each cut.
		int count = 1;
		int nextIndex = 0;
    int stringLength = 0;
    String subString = null;

		subString = uri;
		nextIndex = uri.indexOf(symbol) ;
		stringLength = uri.length();
		
		while (nextIndex != -1) {
			count++;

			subString = subString.substring(nextIndex+1,stringLength);			
			stringLength = stringLength - nextIndex - 1;			
      nextIndex = subString.indexOf(symbol) ;			
		}
		
		return count;
	}
  /**
	 * Get all names of the xml node from a node URI.
	 *
	 * @param attrUri The node URI with format : "AlertLevelsInfo.AlertLevel.AlertLevelAttribute" 
	 */
  private static String[] getAllTagName(String attrUri)
	{
		// Splits the path into getXmlLevel pieces; a trailing separator yields an empty last
		// piece. For example, "a.b." gives "a", then "b", then "".
		String[] allTagName = null;
    int xmlLevel = getXmlLevel(attrUri);
		int nextIndex = 0;
    int stringLength = 0;
    String subString = null;

    allTagName = new String[xmlLevel];			
		subString = attrUri;
		nextIndex = attrUri.indexOf(symbol) ;
		stringLength = attrUri.length();
		
		for(int i=0;i<xmlLevel;i++){			
			if(i != (xmlLevel-1)) {
				allTagName[i] = subString.substring(0,nextIndex);
				
				subString = subString.substring(nextIndex+1,stringLength);			
				stringLength = stringLength - nextIndex - 1;			
                    nextIndex = subString.indexOf(symbol) ;
      }else{
        allTagName[i] = subString.substring(0,stringLength);
      }
		}
		
		return allTagName;
	}

	/**
	 * Get String from dom object.
	 */
	public static String toString(Document doc) {
    // Delegates with no encoding, so the decoding below follows the XML declaration that save
    // writes.
    return toString(doc, null);
  }
	public static String toString(Document doc, String encoding) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      save(os, doc);
      // in the encoding that save wrote, which its XML declaration names
      Matcher m = Pattern.compile("<\\?xml[^>]*encoding=\"([^\"]+)\"").matcher(os.toString("ISO-8859-1"));
      // The ISO-8859-1 pass maps each byte to one character just so the declaration can be read.
      // lookingAt only accepts a declaration at the very start, and UTF-8 is used when none is
      // found, e.g. a declaration naming UTF-16 decodes the bytes as UTF-16.
      return os.toString(m.lookingAt() ? m.group(1) : "UTF-8");
    }
    catch (IOException e) {
      // save's IOException is rethrown unchecked, so callers of toString need no throws clause.
      throw new NestedRuntimeException(e);
    }
  }
  
  public static Map toMap(Node root) {
    // Defaults to leaving attributes out of the map.
    return toMap(root, false);
  }

  
  /**
	 * convert a node to map
	 * 
	 * @param root the root node
	 * @param includeAttributes true to include all the attributes in this node
	 * @return the map corresponding to this node
	 */
	public static Map toMap(Node root, boolean includeAttributes)
	{
		// Attributes go in first, keyed by local name; a child element sharing a name with an
		// attribute then turns that entry into a list of the attribute value and the child's
		// value.
		if (root == null) return null; 
		Map map = new HashMap();
		// loads attributes
		if (includeAttributes) {
			NamedNodeMap attrs = root.getAttributes();
			for ( int i=0; i<attrs.getLength(); i++ ) {
				Node attr = attrs.item(i);
        map.put(getShortName(attr), attr.getNodeValue());
			}
    }
        
    // loads children
    NodeList nodes = root.getChildNodes();
    for ( int n=0; n<nodes.getLength(); n++ ) {
      Node node = nodes.item(n);
      if(node instanceof Element)
      addEntry(node, map, includeAttributes);
    }
     
    // An element with no child elements and no included attributes maps to null rather than to an
    // empty map.
    return map.isEmpty() ? null : map;
  }

  /**
   * A node whose only child is text (or CDATA) yields its trimmed text, e.g. "<name> Bob </name>"
   * gives "Bob"; otherwise it is converted with toMap, where text mixed in with elements is
   * ignored.
   */
  private static Object addEntry(Node node, Map map, boolean includeAttributes) {
    Object value;
    Node firstChild = node.getFirstChild();
    if (node.getChildNodes().getLength() == 1 && firstChild instanceof Text) {
      value = TextUtil.trim(firstChild.getNodeValue());
    }
    else {
      value = toMap(node, includeAttributes);
    }
    
    String key = getShortName(node);
    // Strips the "elementOf" prefix that toXml gives to array items; 9 is the length of
    // "elementOf", so "elementOfString" becomes "String" before TextUtil lowers its first letter.
    if (key.startsWith("elementOf")) key = TextUtil.uncaptalize(key.substring(9));
    Object prev = map.get(key);
    // A null stored for an empty element looks the same as a missing key here, so a later sibling
    // with that name replaces it instead of forming a list.
    if(prev == null)
      map.put(key, value);
    else if(prev instanceof Collection)
      ((Collection)prev).add(value);
    else {
      // The second occurrence of a key turns the stored value into a list of both, and each
      // further occurrence is appended, e.g. two "q" children holding 1 and 2 give key "q" with
      // list [1, 2].
      Collection col = new ArrayList();
      col.add(prev);
      col.add(value);
      map.put(key, col);
    }
    
    return value;
  }
  
  private static String getShortName(Node node) {
    // Drops everything up to and including the first colon, so "x:id" and "id" both yield "id" and
    // share one key.
    String nodeName = node.getNodeName();
    int idx = nodeName.indexOf(':');
    return idx == -1 ? nodeName : nodeName.substring(idx + 1);
  }
  
  /**
	 * convert a node to pojo instance
	 */
	public static Object toObject(Node node, Class clazz) {
  	if(clazz == null) throw new IllegalArgumentException("clazz is null");
    // XsdConverter is tried before MapConverter in the chain that BeanUtil uses to turn the map
    // into clazz.
    Converter[] converters = new Converter[] {new XsdConverter(), new MapConverter()};
    ConverterChain converter = new ConverterChain(converters);
    Object from = toMap(node, true);
    // A leaf element such as "<count>5</count>" has no child elements or attributes, so toMap
    // returns null; its text "5" is then converted to clazz instead.
    if (from == null && node != null) {
      from = getInnerText(node);
    }
    return BeanUtil.valueOf(from, clazz, null, converter);
  }
  
  public static String toXml(Object obj, Map clazzTags) {
    return toXml(obj, clazzTags, null);
  }
	
	public static String toXml(Object obj, Map clazzTags, String encoding) {
    // clazzTags maps classes to element names; the entry under the null key names the tag written
    // when obj itself is null.
    if (clazzTags == null) clazzTags = new HashMap();
		XmlBuffer buf = new XmlBuffer();
    if(!TextUtil.isEmpty(encoding)) buf.appendHeader(encoding);
    if (obj == null) {
      buf.appendEmptyTag((String)clazzTags.get(null));
    }
    else {
      String tagName = (String)clazzTags.get(obj.getClass());
      if (tagName == null) {
        // Arrays of objects get "arrayOf" plus the component's short name, and primitive arrays
        // get that name capitalized. Other objects use the decapitalized short class name:
        // Introspector turns "UserInfo" into "userInfo" but leaves a name that starts with two
        // capitals, such as "URL", as it is.
        if(obj instanceof Object[])
          tagName = "arrayOf" + ClassUtil.getShortName(obj.getClass().getComponentType());
        else if(obj.getClass().isArray())
          tagName = "arrayOf" + ClassUtil.capitalize(ClassUtil.getShortName(obj.getClass().getComponentType()));
        else
  		    tagName = decapitalize(ClassUtil.getShortName(obj.getClass()));
	  	}
	
	  	addElement(obj, tagName, buf, clazzTags);
	  	
		}
    return buf.toString();
  }
  
  private static String decapitalize(String shortName) {
    return Introspector.decapitalize(shortName);
  }

  private static void addElement(final Object obj, final String tagName, final XmlBuffer buf, final Map clazzTags) {
    // Null values write nothing, so null bean fields and map entries vanish from the output,
    // whereas a null top-level object gets an empty tag.
    if (obj == null) return;
    
    if (obj instanceof Map) {
    	String mapTag = (String)((Map)obj).get(MAP_TAG);
      mapTag = TextUtil.isEmpty(mapTag) ? tagName : mapTag;
      
  		Map fields = (Map)obj;
  		
      // Attributes must sit inside the start tag, so a first pass writes every XmlKey entry as an
      // attribute before the tag is closed and a second pass writes the remaining entries as
      // children. Both follow the map's iteration order.
      buf.append('<').append(mapTag);
      Iterator itr = fields.entrySet().iterator();
      while(itr.hasNext()) {
        Map.Entry e = (Map.Entry) itr.next();
        if(e.getKey() instanceof XmlKey)
          buf.appendAttribute(String.valueOf(e.getKey()), e.getValue());
      }
      buf.append('>');

			itr = fields.entrySet().iterator();
			while ( itr.hasNext() ) {
				Map.Entry e = (Map.Entry)itr.next();
				Object key = e.getKey();
				if ( !(key instanceof XmlKey) && !MAP_TAG.equals(key) )
					addElement(e.getValue(), String.valueOf(e.getKey()), buf, clazzTags);
			}
      buf.closeTag(mapTag);
		}
    else { // non-map values
      buf.openTag(tagName);
      
      // Strings, numbers and booleans become the element's text; dates go through XsdConverter to
      // get their string form.
      if (obj instanceof String || obj instanceof Number || obj instanceof Boolean)
        buf.append(obj);
      else if (obj instanceof Date)
        buf.append(BeanUtil.valueOf(obj, String.class, null, new XsdConverter()));
      else if(obj instanceof Object[]) {
        // Each item becomes a sibling element nested under tagName. String items are named
        // "elementOfString", which toMap reads back as key "string"; other items take their
        // class's clazzTags entry or the decapitalized short class name.
        Object[] array = (Object[])obj;
        Class compType = obj.getClass().getComponentType();
        String name;
        if(compType.equals(String.class))
          name = "elementOfString";
        else {
          name = (String)clazzTags.get(compType);
          if(name == null) name = decapitalize(ClassUtil.getShortName(compType));
        }
        
        for(int i = 0; i< array.length; i++)
          addElement(array[i], name, buf, clazzTags);
      }
      else if(obj.getClass().isArray()){
        String name;
        Class compType = obj.getClass().getComponentType();
        if(compType.isPrimitive())
          name = "elementOf" + ClassUtil.capitalize(ClassUtil.getShortName(compType));
        else if(compType.equals(String.class))
          name = "elementOfString";
        else {
          name = (String)clazzTags.get(compType);
          if(name == null) name = decapitalize(ClassUtil.getShortName(compType));
        }
          
        // Array.get boxes primitive items, so an int item arrives as an Integer and is written by
        // the number branch of the recursive call.
        int length = Array.getLength(obj);
        for(int i = 0; i < length; i++) {
          Object o = Array.get(obj, i);
          addElement(o, name, buf, clazzTags);
        }
      }
      else { // bean  
        // A bean with no fields is written as its toString text. Otherwise its field names are
        // sorted, so element order does not depend on reflection order, and only fields with
        // getters are written, each recursively under its own name.
        BeanClass clazz = new BeanClass(obj.getClass());
        String[] fields = clazz.getFields();
				if (fields.length == 0)
					buf.append(obj.toString());
				else {
          Arrays.sort(fields);
					
					for (int i=0; i<fields.length; i++)
						if ( clazz.hasGetter(fields[i]) ) {
							Object val = clazz.getValue(obj, fields[i]);
							addElement(val, fields[i], buf, clazzTags);
						}
				}
        
      }
      
      buf.closeTag(tagName);
    }
	}
}
