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

public class XmlUtil{
	private static char symbol ='.';
	static Class stringClass;
	private XmlUtil(){
	}

	/**
	 * <p>getChildElements.</p>
	 *
	 * @param node a {@link org.w3c.dom.Node} object.
	 * @return an array of {@link org.w3c.dom.Element} objects.
	 */
	public static Element[] getChildElements(Node node){
		if(node==null) return new Element[]{};
		NodeList nodes = node.getChildNodes();
		 List list = new ArrayList();
		 for(int n=0;n<nodes.getLength();n++)if(nodes.item(n) instanceof Element) list.add(nodes.item(n));
		 return (Element[])list.toArray(new Element[list.size()]);
	 }

	/**
	 * <p>getChildByAttribute.</p>
	 *
	 * @param node a {@link org.w3c.dom.Node} object.
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.String} object.
	 * @return a {@link org.w3c.dom.Element} object.
	 */
	public static Element getChildByAttribute(Node node,String name,String value){
		if(node!=null){
			NodeList nodes = node.getChildNodes();
			for(int n=0;n<nodes.getLength();n++){
				if(nodes.item(n) instanceof Element){
					Element e = (Element)nodes.item(n);
					if(value.equals(e.getAttribute(name))) return e;
				}
			}
		}
	   return null;
	}

	/**
	 * <p>getAttribute.</p>
	 *
	 * @param e a {@link org.w3c.dom.Element} object.
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String getAttribute(Element e,String name,String value){
		return e!=null&&e.hasAttribute(name)?e.getAttribute(name):value;
	}

	/**
	 * <p>getInnerText.</p>
	 *
	 * @param node a {@link org.w3c.dom.Node} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String getInnerText(Node node){
		StringBuffer buf = new StringBuffer();
		NodeList list = node.getChildNodes();
		for(int n=0;n<list.getLength();n++) buf.append(list.item(n).getNodeValue());
		return buf.toString();
    }

	/**
	 * <p>createDocument.</p>
	 *
	 * @return a {@link org.w3c.dom.Document} object.
	 * @throws javax.xml.parsers.ParserConfigurationException if any.
	 */
	public static Document createDocument()throws ParserConfigurationException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.newDocument();
	}


	/**
	 * <p>load.</p>
	 *
	 * @param is a {@link java.io.InputStream} object.
	 * @param validate a boolean.
	 * @return a {@link org.w3c.dom.Document} object.
	 * @throws java.io.IOException if any.
	 */
	public static Document load(InputStream is,boolean validate)throws IOException{
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setValidating(validate);
			DocumentBuilder db = dbf.newDocumentBuilder();

			db.setErrorHandler(new XMLErrorHandler());
			db.setEntityResolver(new LocalResolver());

			return db.parse(is);
		}catch(IOException ex){
			throw ex;
		}catch(Throwable th){
			throw new NestedIOException(th);
		}
	}

	/**
	 * Parses the stream with validation, failing on any error or warning.
	 *
	 * @param is the xml input stream
	 * @throws IOException if reading fails
	 * @throws SAXException if the xml is invalid
	 */
	public static void validateXml(InputStream is) throws IOException, SAXException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setValidating(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setEntityResolver(new LocalResolver());
			db.setErrorHandler(new ErrorHandler()
			{
				public void fatalError(SAXParseException exception) throws SAXException
				{
					throw exception;
				}

				public void error(SAXParseException exception) throws SAXException
				{
					throw exception;
				}

				public void warning(SAXParseException exception) throws SAXException
				{
					throw exception;
				}
			});
			db.parse(is);
		}
		catch (IOException ex) { throw ex; }
		catch (SAXException ex) { throw ex; }
		catch (Throwable th) {
			throw new NestedIOException(th);
		}
	}

	/**
	 * <p>load.</p>
	 *
	 * @param url a {@link java.net.URL} object.
	 * @param validate a boolean.
	 * @return a {@link org.w3c.dom.Document} object.
	 * @throws java.io.IOException if any.
	 */
	public static Document load(URL url,boolean validate)throws IOException{
		try{
			if(url==null) return null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setValidating(validate);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new XMLErrorHandler());
			db.setEntityResolver(new LocalResolver());
			return db.parse(url.toString());
		}catch(IOException ex){
			throw ex;
		}catch(Throwable th){
			throw new NestedIOException(th);
		}
	}

	/**
	 * <p>save.</p>
	 *
	 * @param os a {@link java.io.OutputStream} object.
	 * @param doc a {@link org.w3c.dom.Document} object.
	 * @throws java.io.IOException if any.
	 */
	public static void save(OutputStream os,Document doc)throws IOException{
		try{
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer xformer = factory.newTransformer();
			DocumentType type = doc.getDoctype();
			if(type!=null){
			    xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, type.getSystemId());
			    xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, type.getPublicId());
			}
			xformer.transform(new DOMSource(doc),new StreamResult(os));
			os.close();
		}catch(IOException ex){
			throw ex;
		}catch(Throwable th){
			throw new NestedIOException(th);
		}
	}

	/**
	 * <p>save.</p>
	 *
	 * @param url a {@link java.net.URL} object.
	 * @param doc a {@link org.w3c.dom.Document} object.
	 * @throws java.io.IOException if any.
	 */
	public static void save(URL url,Document doc)throws IOException{
		save(UrlUtil.getOutputStream(url),doc);
	}

	private static class LocalResolver implements EntityResolver{
		private boolean hasDTD = false;
		public LocalResolver(){
		}

	    // looks the DTD file up on the classpath; anything not found there resolves to an empty source
	    public InputSource resolveEntity(String publicId,String systemId) throws SAXException, IOException{
	    	hasDTD = false;
	    	URL url = new URL(systemId);
	    	String dtd = url.getPath();
	    	int k = dtd.lastIndexOf("/");
	    	if( k>=0) dtd = dtd.substring(k+1);

	    	if(dtd!=null&&dtd.length()>0){
	        	url=getClass().getResource(dtd);
	        	if(url==null) url=getClass().getResource("/dtd/"+dtd);
	        	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	        	if(url==null&&(url=cl.getResource(dtd))==null) url=cl.getResource("/dtd/"+dtd);
	        	if(url!=null){
		            InputStream dtdStream = url.openStream();
		            InputSource inputSource = new InputSource(dtdStream);
		            inputSource.setPublicId(publicId);
		            hasDTD = true;
		            return inputSource;
	        	}
	    	}

	    	InputSource empty = new InputSource(new StringReader(""));
	    	empty.setPublicId(publicId);
	    	empty.setSystemId(systemId);
	    	return empty;
	    }

	    public boolean hasDTD(){
	    	return hasDTD;
	    }
	 }

	private static class XMLErrorHandler implements ErrorHandler{
		private Logger m_log = null;
		public void fatalError(SAXParseException ex)throws SAXException{
			if(m_log==null) ex.printStackTrace();
			else m_log.fatal(ex);
		}
		public void error(SAXParseException ex)throws SAXException{
			if(m_log==null) ex.printStackTrace();
			else m_log.error(ex);
		}
		public void warning(SAXParseException ex)throws SAXException{
			if(m_log==null) ex.printStackTrace();
			else m_log.warn(ex);
		}
	 }


///////////////////////configure operation/////////////////////////

	/**
	 * <p>getNode.</p>
	 *
	 * @param document a {@link org.w3c.dom.Document} object.
	 * @param nodeUri a {@link java.lang.String} object.
	 * @return a {@link org.w3c.dom.Node} object.
	 * @throws java.lang.Exception if any.
	 */
	public static Node getNode( Document document,String nodeUri) throws Exception
	{
		Node node = null;
		String[] allTagName = getAllTagName(nodeUri);
		NodeList nodeList = document.getElementsByTagName("*");
		int nodeCount = nodeList.getLength();
		for(int j=0; j<allTagName.length; j++)//entire uri was run before getting node
		{
			if(nodeCount<=0)
			{
				throw new Exception( "XML_TAG_NOT_FOUND" );
			}
			for(int i=0; i<nodeCount; i++)
			{
				node = nodeList.item(i);
				if(allTagName[j].equalsIgnoreCase(node.getNodeName()))
				{
					nodeList = node.getChildNodes();
					nodeCount = nodeList.getLength();
					break;
				}
				else if(i == nodeCount-1 && !allTagName[j].equalsIgnoreCase(node.getNodeName()))
				{
					throw new Exception( "XML_TAG_NOT_FOUND" +nodeUri );
				}
			}

		}
		return node;
	}

	/**
	 * <p>getNode.</p>
	 *
	 * @param element a {@link org.w3c.dom.Element} object.
	 * @param nodeUri a {@link java.lang.String} object.
	 * @return a {@link org.w3c.dom.Node} object.
	 * @throws java.lang.Exception if any.
	 */
	public static Node getNode( Element element,String nodeUri) throws Exception
	{
		Node node = null;
		String[] allTagName = getAllTagName(nodeUri);
		NodeList nodeList = element.getElementsByTagName("*");
		int nodeCount = nodeList.getLength();
		for(int j=0; j<allTagName.length; j++)//entire uri was run before getting node
		{
			if(nodeCount<=0)
			{
				throw new Exception( "XML_TAG_NOT_FOUND" );
			}
			for(int i=0; i<nodeCount; i++)
			{
				node = nodeList.item(i);
				if(allTagName[j].equalsIgnoreCase(node.getNodeName()))
				{
					nodeList = node.getChildNodes();
					nodeCount = nodeList.getLength();
					break;
				}
				else if(i == nodeCount-1 && !allTagName[j].equalsIgnoreCase(node.getNodeName()))
				{
					throw new Exception( "XML_TAG_NOT_FOUND" +nodeUri );
				}
			}

		}
		return node;
	}

	/**
	 * <p>getAttributeValue.</p>
	 *
	 * @param document a {@link org.w3c.dom.Document} object.
	 * @param attrUri a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 * @throws java.lang.Exception if any.
	 */
	public static String getAttributeValue( Document document,String attrUri ) throws Exception
	{
		String attrName = null;
		String attrValue = null;
		int xmlLevel = getXmlLevel(attrUri);
		String[] allTagName = getAllTagName(attrUri);
		attrName = allTagName[xmlLevel - 1];
		Node node = null;
		NodeList nodeList = document.getElementsByTagName("*");
		int nodeCount = nodeList.getLength();
		for(int j=0; j<allTagName.length-1; j++)//entire uri was run before getting node
		{
			if(nodeCount<=0)
			{
				throw new Exception( "XML_TAG_NOT_FOUND" );
			}
			for(int i=0; i<nodeCount; i++)
			{
				node = nodeList.item(i);
				if(allTagName[j].equalsIgnoreCase(node.getNodeName()))
				{
					nodeList = node.getChildNodes();
					nodeCount = nodeList.getLength();
					break;
				}
				else if(i == nodeCount-1 && !allTagName[j].equalsIgnoreCase(node.getNodeName()))
				{
					throw new Exception( "XML_TAG_NOT_FOUND" );
				}
			}

		}
		NamedNodeMap namedNodeMap = node.getAttributes();
		Node mynode = namedNodeMap.getNamedItem(attrName);
		if(mynode == null)
		{
			throw new Exception( "XML_TAG_ATTRIBUTE_NOT_FOUND" +attrUri );
		}
		attrValue = mynode.getNodeValue();
		return attrValue;
	}

	/**
	 * <p>getXmlLevel.</p>
	 *
	 * @param uri a {@link java.lang.String} object.
	 * @return a int.
	 */
	public static int getXmlLevel( String uri )
	{
		int count = 1;
		String subString = uri;
		int nextIndex = uri.indexOf(symbol);
		int stringLength = uri.length();
		while (nextIndex != -1)
		{
			count++;
			subString = subString.substring( nextIndex+1, stringLength );
			stringLength = stringLength - nextIndex - 1;
			nextIndex = subString.indexOf(symbol);
		}
		return count;
	}

	// splits the dotted uri into its tag names
	private static String[] getAllTagName( String attrUri )
	{
		int xmlLevel = getXmlLevel(attrUri);
		String[] allTagName = new String[xmlLevel];
		String subString = attrUri;
		int nextIndex = attrUri.indexOf(symbol);
		int stringLength = attrUri.length();
		for( int i=0; i<xmlLevel; i++ )
		{
			if( i != xmlLevel-1 )
			{
				allTagName[i] = subString.substring(0,nextIndex);
				subString = subString.substring( nextIndex+1, stringLength );
				stringLength = stringLength - nextIndex - 1;
				nextIndex = subString.indexOf(symbol);
			}
			else
			{
				allTagName[i] = subString.substring(0,stringLength);
			}
		}
		return allTagName;
	}

	/**
	 * <p>toString.</p>
	 *
	 * @param doc a {@link org.w3c.dom.Document} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String toString(Document doc)
	{
		return toString(doc, null);
	}

	/**
	 * <p>toString.</p>
	 *
	 * @param doc a {@link org.w3c.dom.Document} object.
	 * @param encoding a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String toString(Document doc, String encoding)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			save(os, doc);
			return encoding == null ? os.toString() : os.toString(encoding);
		}
		catch (IOException e)
		{
			throw new NestedRuntimeException(e);
		}
	}

	/////////// data transfer to map //////////////

	/**
	 * <p>toMap.</p>
	 *
	 * @param root a {@link org.w3c.dom.Node} object.
	 * @return a {@link java.util.Map} object.
	 */
	public static Map toMap(Node root)
	{
		if(root==null) return null;

		Map map = new HashMap();
		NodeList nodes = root.getChildNodes();
		for(int n=0;n<nodes.getLength();n++)
		{
			Node node = nodes.item(n);
			if(node instanceof Element) addEntry(node,map);
		}

		return map.isEmpty()? null:map;
	}

	private static Object addEntry(Node node,Map map)
	{
		Node firstChild = node.getFirstChild();

		Object value;
		if(node.getChildNodes().getLength()==1&&firstChild instanceof Text)
		{
			value = TextUtil.trim(firstChild.getNodeValue());
		}
		else
		{
			value = toMap(node);
		}

		String nodeName = node.getNodeName();
		int idx = nodeName.indexOf(':');
		String key = idx==-1? nodeName:nodeName.substring(idx+1);

		if(key.startsWith("elementOf"))
		{
			key = TextUtil.uncaptalize(key.substring(9));
		}

		Object prev = map.get(key);
		if(prev==null)
		{
			map.put(key,value);
		}
		else if(prev instanceof Collection)
		{
			((Collection)prev).add(value);
		}
		else
		{
			Collection col = new ArrayList();
			col.add(prev);
			col.add(value);
			map.put(key,col);
		}

		return value;
	}


	/**
	 * <p>toObject.</p>
	 *
	 * @param node a {@link org.w3c.dom.Node} object.
	 * @param clazz a {@link java.lang.Class} object.
	 * @return a {@link java.lang.Object} object.
	 */
	public static Object toObject(Node node,Class clazz)
	{
		if(clazz==null) throw new IllegalArgumentException("clazz is null");

		ConverterChain converters = new ConverterChain(new Converter[]{new XsdConverter(),new MapConvertor()});
		Object from = toMap(node);
		if(from==null&&node!=null) from = getInnerText(node);
		return BeanUtil.valueOf(from,clazz,null,converters);
	}

	////////// transfer Object to Xml String ////////////////////

	/**
	 * <p>toXml.</p>
	 *
	 * @param obj a {@link java.lang.Object} object.
	 * @param clazzTags a {@link java.util.Map} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String toXml(Object obj,Map clazzTags)
	{
		if(clazzTags==null) clazzTags = new HashMap();

		XmlBuffer buf = new XmlBuffer();
		if(obj==null)
		{
			buf.appendEmptyTag((String)clazzTags.get(null));
		}
		else
		{
			String tagName = (String) clazzTags.get(obj.getClass());
			if (tagName == null) {
				if (obj instanceof Object[]) {
					tagName = "arrayOf" + ClassUtil.getShortName(obj.getClass().getComponentType());
				} else if (obj.getClass().isArray()) {
					tagName = "arrayOf" + ClassUtil.capitalize(ClassUtil.getShortName(obj.getClass().getComponentType()));
				} else
					tagName = decapitalize(ClassUtil.getShortName(obj.getClass()));
			}
			addElement(obj, tagName, buf, clazzTags);
		}

		return buf.toString();
	}

	private static String decapitalize(String shortName)
	{
		return Introspector.decapitalize(shortName);
	}

	private static void addElement(Object obj, String tagName, XmlBuffer buf, Map clazzTags) {
		if (obj == null) return;

		buf.openTag(tagName);

		if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
			buf.append(obj);
		} else if (obj instanceof Date) {
			buf.append(BeanUtil.valueOf(obj, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, null, new XsdConverter()));
		} else if (obj instanceof Object[]) {
			Object[] array = (Object[]) obj;
			Class compType = obj.getClass().getComponentType();

			String name;
			if(compType.equals(stringClass==null ? (stringClass = classForName("java.lang.String")) : stringClass))
			{
				name = "elementOfString";
			}
			else
			{
				name = (String)clazzTags.get(compType);
				if(name==null) name = decapitalize(ClassUtil.getShortName(compType));
			}

			for(int i=0; i<array.length; i++) addElement(array[i], name, buf, clazzTags);
		} else if (obj.getClass().isArray()) {
			Class compType = obj.getClass().getComponentType();

			String name;
			if (compType.isPrimitive()) {
				name = "elementOf" + ClassUtil.capitalize(ClassUtil.getShortName(compType));
			} else if(compType.equals(stringClass==null ? (stringClass = classForName("java.lang.String")) : stringClass))
			{
				name = "elementOfString";
			}
			else
			{
				name = (String)clazzTags.get(compType);
				if(name==null) name = decapitalize(ClassUtil.getShortName(compType));
			}


			int length = Array.getLength(obj);
			for(int i=0; i<length; i++) addElement(Array.get(obj, i), name, buf, clazzTags);
		} else if (obj instanceof Map) {
			Map fields = (Map)obj;
			Iterator itr = fields.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry e = (Map.Entry)itr.next();
				addElement(e.getValue(), String.valueOf(e.getKey()), buf, clazzTags);
			}
		} else {
			BeanClass clazz = new BeanClass(obj.getClass());

			String[] fields = clazz.getFields();
			if(fields.length==0)
			{
				buf.append(obj.toString());
			}
			else
			{
				Arrays.sort(fields);
				for (int i = 0; i < fields.length; i++) {
					String f = fields[i];
					Object val = clazz.getValue(obj, f);
					addElement(val, f, buf, clazzTags);
				}
			}
		}

		buf.closeTag(tagName);
	}

    static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
