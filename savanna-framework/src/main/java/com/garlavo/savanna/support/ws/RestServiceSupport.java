/*
 * Generates WADL and XSD documents for services that the service manager marks exportable as REST,
 * mapping Java type names such as "int", "[I" or "[Lcom.x.Order;" to XML Schema types.
 * generateWADL builds the resource tree. While resolving return types it registers complexType
 * fragments for arrays of non-simple classes in a per-service static map. generateXsd first makes
 * sure the WADL exists so those fragments are already registered, then emits them with request
 * wrapper elements and response elements. Both results are cached by name in static maps, and the
 * primitive and base schemas are read from classpath resources.
 */
package com.garlavo.savanna.support.ws;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManager;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.common.service.ServiceMethod;
import com.garlavo.savanna.common.service.ServiceParam;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.ServiceException;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.XmlBuffer;
import com.garlavo.savanna.common.util.XmlUtil;

import java.beans.Introspector;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class RestServiceSupport {

	private static final Logger log = Logger.getInstance(RestServiceSupport.class);

	/**
	 * Maps Java type names to unprefixed XML Schema type names; after the static block it also
	 * holds the one-letter JVM codes, so element types taken from primitive array names like "[I"
	 * resolve too.
	 */
	private static Map schemaTypeMap = new HashMap();
	/**
	 * Maps simple schema types to the wrapper element names used as a WADL response representation
	 * when a method returns a simple type.
	 */
	private static Map clazzTags = new HashMap();
	/**
	 * Keys are the JVM descriptor letters that appear in primitive array class names, e.g. "I" in
	 * "[I" or "Z" in "[Z".
	 */
	private static Map primativeTypeClassNameMap = new HashMap();
	private static final String restCustomerRSNSPrefix = "nlrs";
	private static final String w3NSPrefix = "xs";
	/**
	 * Service name to (array type name such as "arrayOfOrder" to complexType XML fragment); filled
	 * by getSchemaType and read back when the XSD is built.
	 */
	private static Map dynamicGeneratedSchemaTypeMap = new HashMap();
	/**
	 * Copied into each per-service fragment map when that map is first created.
	 */
	private static Map commonDynamicGeneratedSchemaTypeMap = new HashMap();
	/**
	 * Keyed by service name; nothing in this class removes entries, so each WADL is built once and
	 * then served from here.
	 */
	private static Map generatedWADLMap = new HashMap();
	/**
	 * Keyed by the requested XSD file name, not the service name, so "orders_schema.xsd" and
	 * "orders_schema_base.xsd" are cached separately.
	 */
	private static Map generatedXSDMap = new HashMap();

	static {
		clazzTags.put("boolean", "booleanResponse");
		clazzTags.put("int", "intResponse");
		clazzTags.put("long", "longResponse");
		clazzTags.put("float", "floatResponse");
		clazzTags.put("double", "doubleResponse");
		clazzTags.put("string", "stringResponse");

		primativeTypeClassNameMap.put("Z","boolean");
		primativeTypeClassNameMap.put("I","int");
		primativeTypeClassNameMap.put("J","long");
		primativeTypeClassNameMap.put("F","float");
		primativeTypeClassNameMap.put("D","double");
		primativeTypeClassNameMap.put("B","byte");
		primativeTypeClassNameMap.put("C","int");

		schemaTypeMap.put("java.lang.String", "string");
		schemaTypeMap.put("java.lang.Integer", "int");
		schemaTypeMap.put("java.lang.Boolean", "boolean");
		schemaTypeMap.put("java.lang.Long", "long");
		schemaTypeMap.put("java.lang.Float", "float");
		schemaTypeMap.put("java.lang.Double", "double");
		schemaTypeMap.put("java.lang.Byte", "byte");
		schemaTypeMap.put("int", "int");
		schemaTypeMap.put("boolean", "boolean");
		schemaTypeMap.put("long", "long");
		schemaTypeMap.put("float", "float");
		schemaTypeMap.put("double", "double");
		schemaTypeMap.put("java.util.Date", "dateTime");
		// Must run after the letter codes are filled in, otherwise the copy would add nothing and
		// "[I" would count as a complex type.
		schemaTypeMap.putAll(primativeTypeClassNameMap);
	}

	/**
	 * Swaps a simple type for its wrapper element: "int" becomes "nlrs:intResponse", while
	 * "nlrs:order" or "nlrs:arrayOfInt" come back unchanged because their unprefixed names are not
	 * in clazzTags.
	 */
	private static String getSchemaType4Representation(String schemaType) {
		String schemaTypeWithoutNS = getSchemaTypeWithoutNS(schemaType);
		if (clazzTags.get(schemaTypeWithoutNS)!=null) {
			return (restCustomerRSNSPrefix + ":" + (String)clazzTags.get(schemaTypeWithoutNS));
		}
		return schemaType;
	}

	/**
	 * generate wadl for a rest service
	 * @param resourcesBase the base of the wadl resources
	 * @param resourcePath resource path for this service
	 * @param restServiceName the specified rest service name
	 * @return the wadl
	 * @throws IOException
	 * @throws ServiceException
	 */	
	public static String generateWADL(String resourcesBase, String resourcePath, String restServiceName) throws IOException, ServiceException {
		try {
			// The cache check comes before the service lookup, so a cached WADL is returned
			// without consulting the service manager again.
			if (generatedWADLMap.get(restServiceName)!=null) {
				return (String)generatedWADLMap.get(restServiceName);
			}
			String wadlNS = "ns2";
			XmlBuffer buf = new XmlBuffer();
			buf.appendHeader("UTF-8").append("\n");

			// The root declares the ns2 prefix for the WADL vocabulary; wadlNS must stay "ns2" or
			// every node name below would use an undeclared prefix.
			buf.append(getWADLNodeName("application",wadlNS), null, new String[][] { { "xmlns:ns2",
                    "http://research.sun.com/wadl/2006/10" } }, false).append("\n");
			appendIndent(buf, 2).openTag(getWADLNodeName("grammars",wadlNS)).append("\n");
			// The href "<service>_schema.xsd" is the name generateXsd parses back into the service
			// name at the first underscore.
			appendIndent(buf, 4).append(getWADLNodeName("include",wadlNS), null, new String[][] { { "href",(restServiceName + "_schema.xsd") } }, true).append("\n");
			appendIndent(buf, 2).closeTag(getWADLNodeName("grammars",wadlNS)).append("\n");

			appendIndent(buf, 2).append(getWADLNodeName("resources",wadlNS), null, new String[][] { { "base",(resourcesBase) } }, false).append("\n");
			appendIndent(buf, 4).append(getWADLNodeName("resource",wadlNS), null, new String[][] { { "path",(resourcePath) } }, false).append("\n");
			
			ServiceManager sm = ServiceManagerFactory.getServiceManager();
			ServiceDefinition sd = sm.getServiceDefinition(restServiceName);
			// This check runs after the header is written into the local buffer; on failure the
			// buffer is discarded and nothing is cached.
			if (sd==null || !sd.isExportable("REST")) {
				throw new ServiceException("INVALID_RESOURCE", "Service not found: " + restServiceName);
			}
			ServiceMethod[] methods = sd.getMethods();
			for (int i = 0; i < methods.length; i++) {
				ServiceMethod m = methods[i];
				// Only methods reporting isArgumentMeaningful get a sub-resource; the others are
				// left out of the WADL entirely.
				if (m.isArgumentMeaningful()) {
					appendIndent(buf, 6).append(getWADLNodeName("resource",wadlNS), null, new String[][] { { "path",(m.getName()) } }, false).append("\n");
					appendIndent(buf, 8).append(getWADLNodeName("method",wadlNS), null, new String[][] { { "name",(m.getRestMethodName()) }, { "id",(m.getName()) } }, false).append("\n");
					appendIndent(buf, 10).openTag(getWADLNodeName("request",wadlNS)).append("\n");
					// Any non-simple argument turns the whole request into one XML body whose
					// element is named after the method, matching the wrapper element generateXsd
					// writes; otherwise each argument becomes a typed query parameter.
					if (hasComplexTypeInRequestParam(m.getArguments())) {
						appendIndent(buf, 12).append(getWADLNodeName("representation",wadlNS), null, new String[][] { { "xmlns:nlrs",(sd.getNamespace()) }, { "mediaType","application/xml" }, { "element",("nlrs:" + m.getName()) } }, true).append("\n");
					} else {
						for (int j = 0; j < m.getArguments().length; j++) {
							ServiceParam serviceParam = m.getArguments()[j];
							// getSimpleSchemaType cannot yield null here because this branch runs
							// only when every argument type is mapped; an array such as "[I" is
							// typed by its element, giving xs:int.
							appendIndent(buf, 12).append(getWADLNodeName("param",wadlNS), null, new String[][] { { "xmlns:xs","http://www.w3.org/2001/XMLSchema" }, { "type",("xs:" + getSimpleSchemaType(serviceParam.getType())) }, { "style","query" }, { "name",(serviceParam.getName()) } }, true).append("\n");
						}
					}
					appendIndent(buf, 10).closeTag(getWADLNodeName("request",wadlNS)).append("\n");
					appendIndent(buf, 10).openTag(getWADLNodeName("response",wadlNS)).append("\n");
					// Methods with a null return type get only the fault representations below.
					if (m.getReturnType()!=null) {
						if (m.getRestResponseMediaType()!=null) {
							// A media type without "xml" (e.g. "text/plain") gets no element
							// attribute; XML or unset media types reference the element
							// generateXsd declares for the return type.
							if (m.getRestResponseMediaType().indexOf("xml")<0) {
								appendIndent(buf, 12).append(getWADLNodeName("representation",wadlNS), null, new String[][] { { "xmlns:nlrs",(sd.getNamespace()) }, { "mediaType",(m.getRestResponseMediaType()) }, { "status","200" } }, true).append("\n");
							} else {
								// getSchemaType also registers the arrayOf complexType fragment
								// for arrays of classes, which is why generateXsd generates the
								// WADL first.
								appendIndent(buf, 12).append(getWADLNodeName("representation",wadlNS), null, new String[][] { { "xmlns:nlrs",(sd.getNamespace()) }, { "mediaType",(m.getRestResponseMediaType()) }, { "status","200" }, { "element",(getSchemaType4Representation(getSchemaType(restServiceName, m.getReturnType().getType()))) } }, true).append("\n");
							}
						} else {
							appendIndent(buf, 12).append(getWADLNodeName("representation",wadlNS), null, new String[][] { { "xmlns:nlrs",(sd.getNamespace()) }, { "mediaType","application/xml" }, { "status","200" }, { "element",(getSchemaType4Representation(getSchemaType(restServiceName, m.getReturnType().getType()))) } }, true).append("\n");
						}
					}
					// Every exposed method advertises both the 500 and 400 statuses with the
					// shared fault element.
					appendIndent(buf, 12).append(getWADLNodeName("representation",wadlNS), null, new String[][] { { "xmlns:nlrs",(sd.getNamespace()) }, { "mediaType","application/xml" },{ "status","500" }, { "element","nlrs:fault" } }, true).append("\n");
					appendIndent(buf, 12).append(getWADLNodeName("representation",wadlNS), null, new String[][] { { "xmlns:nlrs",(sd.getNamespace()) }, { "mediaType","application/xml" },{ "status","400" }, { "element","nlrs:fault" } }, true).append("\n");
					
					appendIndent(buf, 10).closeTag(getWADLNodeName("response",wadlNS)).append("\n");
					
					appendIndent(buf, 8).closeTag(getWADLNodeName("method",wadlNS)).append("\n");
					appendIndent(buf, 6).closeTag(getWADLNodeName("resource",wadlNS)).append("\n");
				}
			}
			appendIndent(buf, 4).closeTag(getWADLNodeName("resource",wadlNS)).append("\n");
			appendIndent(buf, 2).closeTag(getWADLNodeName("resources",wadlNS)).append("\n");
			buf.closeTag(getWADLNodeName("application",wadlNS));
			// The whole document is cached only after all methods were written, so a failure part
			// way leaves no partial entry.
			generatedWADLMap.put(restServiceName, buf.toString());
			log.info("generated wadl: " + buf.toString());
			return buf.toString();
		} catch(ServiceException ex) {
			throw ex;
		} catch(RuntimeException ex) {
			throw ex;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static String getWADLNodeName(String rawWadlNodeName, String wadlNS) {
		// With an empty prefix the bare name is used; here "resource" with "ns2" gives
		// "ns2:resource".
		if (TextUtil.isEmpty(wadlNS)) {
			return rawWadlNodeName;
		}
		return (wadlNS + ":" + rawWadlNodeName);
	}

	private static XmlBuffer appendIndent(XmlBuffer buf, int indent) {
		// Writes indent spaces and returns the same buffer so the caller can chain the element
		// append.
		for (int i=0;i<indent;i++) {
			buf.append(' ');
		}
		return buf;
	}

	/**
	 * Check if there is complex type in the request parameter
	 * @param serviceParams array of ServiceParam
	 * @return boolean
	 */
	private static boolean hasComplexTypeInRequestParam(ServiceParam[] serviceParams) {
		// A null or empty array gives false. "[I" reduces to "I" and "[Ljava.lang.String;" to
		// "java.lang.String", both mapped, so neither counts as complex; "com.x.Order" or "[[I"
		// (reduced to "[I") is unmapped and returns true at once.
		for (int i=0;serviceParams!=null && i<serviceParams.length;i++) {
			String javaTypeName = serviceParams[i].getType();
			if (javaTypeName.startsWith("[")) {
				String className = null;
				if (javaTypeName.startsWith("[L") && javaTypeName.endsWith(";")){
					className = javaTypeName.substring(2,javaTypeName.length()-1);
				} else {
					className = javaTypeName.substring(1);
				}
				if (schemaTypeMap.get(className)==null) {
					return true;
				}
			} else {
				if (schemaTypeMap.get(serviceParams[i].getType())==null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the simple SchemaType depends on java type name
	 * @param javaTypeName, the java type name
	 * @return schema type name
	 */
	private static String getSimpleSchemaType(String javaTypeName) {
		// Direct hits come first, then a single array level is stripped; an unmapped non-array
		// name returns null.
		if (schemaTypeMap.get(javaTypeName)!=null) {
			return (String)schemaTypeMap.get(javaTypeName);
		} else if (javaTypeName.startsWith("[")) {
			String className = null;
			if (javaTypeName.startsWith("[L") && javaTypeName.endsWith(";")){
				className = javaTypeName.substring(2,javaTypeName.length()-1);
			} else {
				className = javaTypeName.substring(1);
			}
			return (String)schemaTypeMap.get(className);
		} else {
			return null;
		}
	}

	private static boolean needDynamicGenerate(Set generatedDynamicSchemaTypeSet, String requestParamSchemaType) {
		// True only for "arrayOf" names not yet written into the current XSD, which stops a
		// fragment from being emitted twice.
		requestParamSchemaType = getSchemaTypeWithoutNS(requestParamSchemaType);
		if (requestParamSchemaType!=null && requestParamSchemaType.startsWith("arrayOf") && !generatedDynamicSchemaTypeSet.contains(requestParamSchemaType)) {
			return true;
		}
		return false;
	}

	private static String getSchemaTypeWithoutNS(String schemaTypeWithNS) {
		// Splits at the first colon: "nlrs:order" becomes "order"; a name without a colon is
		// returned as is.
		int posDot = schemaTypeWithNS.indexOf(":");
		if (posDot>=0) {
			return (schemaTypeWithNS.substring(posDot+1));
		}
		return schemaTypeWithNS;
	}

	/**
	 * Get the dynamic generated SchemaType cache map, if it is not exists, then create a new one, and copy the common dynamic global generated schema type map definitions.
	 * @param restServiceName, the rest service's name
	 * @return dynamic generated SchemaType cache map
	 */
	private static synchronized Map getDynamicGeneratedSchemaTypeMap(String restServiceName) {
		// Synchronized so two threads cannot each create a map for the same service and lose
		// fragments put into the other.
		Map rsMap = (Map)dynamicGeneratedSchemaTypeMap.get(restServiceName);
		if (rsMap==null) {
			rsMap = new HashMap();
			rsMap.putAll(commonDynamicGeneratedSchemaTypeMap);
			dynamicGeneratedSchemaTypeMap.put(restServiceName, rsMap);
		}
		return rsMap;
	}

	/**
	 * Get the dynamic generated SchemaType from map, which has same rest service name.
	 * @param restServiceName, the rest service's name
	 * @param arraySchemaTypeName, the array schema type name
	 * @return dynamic generated SchemaType
	 */
	private static String getDynamicGeneratedSchemaTypeFromMap(String restServiceName, String arraySchemaTypeName) {
		// Goes through the creating accessor, so even a read creates the service's map.
		Map rsMap = getDynamicGeneratedSchemaTypeMap(restServiceName);
		return (String)rsMap.get(arraySchemaTypeName);
	}

	/**
	 * Put the dynamic generated SchemaType into map, which has same rest service name.
	 * @param restServiceName, the rest service's name
	 * @param arraySchemaTypeName, the array schema type name
	 * @param value, dynamic generated SchemaType
	 */
	private static synchronized void putDynamicGeneratedSchemaTypeIntoMap(String restServiceName, String arraySchemaTypeName, String value) {
		// A later put for the same array name replaces the stored fragment.
		Map rsMap = getDynamicGeneratedSchemaTypeMap(restServiceName);
		rsMap.put(arraySchemaTypeName,value);
	}

	/**
	 * Append the dynamic generated SchemaTypes of the rest service to the buffer and record their names in the given set.
	 * @param restServiceName, the rest service's name
	 * @param buf, the buffer the schema types are appended to
	 * @param generatedDynamicSchemaTypeSet, the set receiving the appended schema type names
	 */
	private static synchronized void initSchemaFromDynamicGeneratedSchemaTypeMap(String restServiceName, XmlBuffer buf, Set generatedDynamicSchemaTypeSet) {
		// Every registered name is added to the set even when its fragment is null, so
		// needDynamicGenerate then treats it as already written.
		Map rsMap = getDynamicGeneratedSchemaTypeMap(restServiceName);
		Iterator it1 = rsMap.keySet().iterator();
		while (it1.hasNext()) {
			String schemaTypeName = (String)it1.next();
			if (rsMap.get(schemaTypeName)!=null) {
				buf.append((String)rsMap.get(schemaTypeName));
			}
			generatedDynamicSchemaTypeSet.add(schemaTypeName);
		}
	}

	/**
	 * Get the SchemaType depends on java class.
	 * @param restServiceName current rest service name
	 * @param javaTypeName, the java type name
	 * @return schema type name
	 */
	private static String getSchemaType(String restServiceName, String javaTypeName) {
		// For "[Lcom.x.Order;" the element class is unmapped, so the recursive call yields
		// "nlrs:order", giving "arrayOfOrder" with a complexType of unbounded "order" elements
		// stored once per service. "[I" maps to "int" and returns "nlrs:arrayOfInt" without
		// storing a fragment. "[[Lcom.x.Order;" recurses through "[Lcom.x.Order;" and yields
		// "arrayOfArrayOfOrder".
		if (javaTypeName.startsWith("[")) {
			String className = null;
			if (javaTypeName.startsWith("[L") && javaTypeName.endsWith(";")){
				className = javaTypeName.substring(2,javaTypeName.length()-1);
			} else {
				className = javaTypeName.substring(1);
			}
			String arraySchemaTypeName = null;
			if (schemaTypeMap.get(className)==null) {
				String arrayElementSchemaTypeName = getSchemaTypeWithoutNS(getSchemaType(restServiceName, className));
				// Only the first letter of the element type is capitalised, so "order" becomes
				// "arrayOfOrder" and "dateTime" would become "arrayOfDateTime".
				arraySchemaTypeName = "arrayOf" + String.valueOf(arrayElementSchemaTypeName.charAt(0)).toUpperCase() + arrayElementSchemaTypeName.substring(1);
				if (getDynamicGeneratedSchemaTypeFromMap(restServiceName, arraySchemaTypeName)==null) {
					XmlBuffer bufTmp = new XmlBuffer();
					appendIndent(bufTmp, 2).append("complexType", null, new String[][] { { "name",(arraySchemaTypeName) } }, false).append("\n");
					appendIndent(bufTmp, 4).openTag("sequence").append("\n");
					appendIndent(bufTmp, 6).append("element", null, new String[][] { { "name",(arrayElementSchemaTypeName) }, { "type",("nlrs:" + arrayElementSchemaTypeName) }, { "minOccurs","0" }, { "maxOccurs","unbounded" } }, true).append("\n");
					appendIndent(bufTmp, 4).closeTag("sequence").append("\n");
					appendIndent(bufTmp, 2).closeTag("complexType").append("\n");
					putDynamicGeneratedSchemaTypeIntoMap(restServiceName, arraySchemaTypeName, bufTmp.toString());
				}
				return "nlrs:" + arraySchemaTypeName;
			} else {
				String schemaType = (String)schemaTypeMap.get(className);
				arraySchemaTypeName = "arrayOf" + String.valueOf(schemaType.charAt(0)).toUpperCase() + schemaType.substring(1);
				return "nlrs:" + arraySchemaTypeName;
			}
		} else {
			if (schemaTypeMap.get(javaTypeName)==null) {
				Class clazz;
				try {
					// The class must be loadable; a ClassNotFoundException surfaces as a
					// RuntimeException.
					clazz = Class.forName(javaTypeName);
				} catch (ClassNotFoundException ex) {
					throw new RuntimeException(ex);
				}
				// Introspector.decapitalize lowercases the first letter unless the first two are
				// both capitals, so "Order" gives "order" but "URLInfo" stays "URLInfo".
				return "nlrs:" + Introspector.decapitalize(ClassUtil.getShortName(clazz));
			} else {
				return (String)schemaTypeMap.get(javaTypeName);
			}
		}
	}

	private static String getRestSerivceNameFromXsdName(String xsdFileName) {
		// Null or empty input returns null; otherwise the text before the first underscore is the
		// service name, so "orders_schema_base.xsd" gives "orders".
		if (TextUtil.isEmpty(xsdFileName)) {
			return null;
		} 
		int pos_ = xsdFileName.indexOf('_');
		if (pos_>=0) {
			return xsdFileName.substring(0,pos_);
		}
		return xsdFileName;
	}

	/**
	 * generate xsd for a rest service
	 *
	 * @param resourcesBase the base of the wadl resources
	 * @param servletPath servlet path the rest services are mapped to
	 * @param xsdFileName the requested xsd file name
	 * @return the xsd
	 * @throws IOException
	 * @throws ServiceException
	 */
	public static String generateXsd(String resourcesBase, String servletPath, String xsdFileName) throws IOException, ServiceException {
		// A cached document is returned before any service lookup, whatever resourcesBase and
		// servletPath are.
		if (generatedXSDMap.get(xsdFileName)!=null) {
			return (String)generatedXSDMap.get(xsdFileName);
		}
		if (xsdFileName.endsWith("primative.xsd") || xsdFileName.endsWith("base.xsd")) {
			Document doc = null;
			// the service's own schema, else the shared one (META-INF/rest/schema_primative.xsd, schema_base.xsd)
			String resource = "META-INF/rest/" + xsdFileName;
			// Without an underscore indexOf gives -1, so the fallback keeps the whole name.
			if (RestServiceSupport.class.getClassLoader().getResource(resource) == null) resource = "META-INF/rest/" + xsdFileName.substring(xsdFileName.indexOf('_') + 1);
			try {
				doc = XmlUtil.load(RestServiceSupport.class.getClassLoader().getResourceAsStream(resource), false);
				String xsdOut = XmlUtil.toString(doc);
				generatedXSDMap.put(xsdFileName, xsdOut);
				log.info("generated xsd: " + xsdOut);
				return xsdOut;
			} catch (Exception ex) {
				log.error(ex);
				// Any load failure, including a resource missing in both places, is logged and
				// reported as INVALID_RESOURCE.
				throw new ServiceException("INVALID_RESOURCE", ex.getMessage());
			}
		}
		log.info("request xsd: " + xsdFileName);
		String restServiceName = getRestSerivceNameFromXsdName(xsdFileName);
 		// Array fragments for return types are registered while the WADL is built, so they must
 		// exist before initSchemaFromDynamicGeneratedSchemaTypeMap copies them below.
 		if (generatedWADLMap.get(restServiceName)==null) {  // generate wadl at first, so that it will generate dynamic type schema at the same time
 			generateWADL(resourcesBase, (servletPath + "/" + restServiceName), restServiceName);
 		}
		ServiceManager sm = ServiceManagerFactory.getServiceManager();
		ServiceDefinition sd = sm.getServiceDefinition(restServiceName);
		if (sd==null || !sd.isExportable("REST")) {
			throw new ServiceException("INVALID_RESOURCE", "Service not found: " + restServiceName);
		}
		Set generatedDynamicSchemaTypeSet = new HashSet();
		Set generatedDynamicSchemaElementSet = new HashSet();
		XmlBuffer buf = new XmlBuffer();
		buf.appendHeader("UTF-8").append("\n");
		// The service namespace is both the target namespace and the nlrs prefix, so "nlrs:order"
		// references resolve within this schema and its includes.
		buf.append("schema", null, new String[][] { { "version","1.0" }, { "xmlns","http://www.w3.org/2001/XMLSchema" }, { "xmlns:nlrs",(sd.getNamespace()) }, { "targetNamespace",(sd.getNamespace()) } }, false).append("\n");

		// These include names end in primative.xsd and base.xsd, so fetching them takes the
		// resource branch above.
		appendIndent(buf, 2).append("include", null, new String[][] { { "schemaLocation",(restServiceName + "_schema_primative.xsd") } }, true).append("\n");
		appendIndent(buf, 2).append("include", null, new String[][] { { "schemaLocation",(restServiceName + "_schema_base.xsd") } }, true).append("\n");
		
		// Writes all fragments known so far and marks them as emitted, so the per-method loop
		// below adds only array types first met while resolving request arguments.
		initSchemaFromDynamicGeneratedSchemaTypeMap(restServiceName, buf, generatedDynamicSchemaTypeSet);
		
		ServiceMethod[] methods = sd.getMethods();
		for (int i = 0; i < methods.length; i++) {
			ServiceMethod m = methods[i];
			if (m.isArgumentMeaningful()) {
				if (hasComplexTypeInRequestParam(m.getArguments())) {
					appendIndent(buf, 2).append("element", null, new String[][] { { "name",(m.getName()) } }, false).append("\n");
					appendIndent(buf, 4).openTag("complexType").append("\n");
					appendIndent(buf, 6).openTag("sequence").append("\n");
					// Array types found in this method's arguments are collected here and written
					// after the wrapper element closes, because a named complexType must sit at
					// the schema's top level.
					Set toDynamicGenerateSchemaTypeSet = new HashSet();
					for (int j = 0; j < m.getArguments().length; j++) {
						ServiceParam serviceParam = m.getArguments()[j];
						// Resolving the argument type may register a new arrayOf fragment as a
						// side effect, which the check on the next line then picks up.
						String requestParamSchemaType = getSchemaType(restServiceName, serviceParam.getType());
						String requestParamSchemaTypeWithoutNS = getSchemaTypeWithoutNS(requestParamSchemaType);
						if (needDynamicGenerate(generatedDynamicSchemaTypeSet, requestParamSchemaTypeWithoutNS) && getDynamicGeneratedSchemaTypeFromMap(restServiceName, requestParamSchemaTypeWithoutNS)!=null) {
							toDynamicGenerateSchemaTypeSet.add(requestParamSchemaTypeWithoutNS);
						}
						String[][] paramAttributes = null;
						if (serviceParam.isNillable()) {
							// Nillable arguments become optional elements through minOccurs 0;
							// others keep the schema default of exactly one.
							paramAttributes = new String[][] { { "name",(serviceParam.getName()) }, { "type",(requestParamSchemaType) }, { "minOccurs","0" } };
						} else {
							paramAttributes = new String[][] { { "name",(serviceParam.getName()) }, { "type",(requestParamSchemaType) } };
						}
						appendIndent(buf, 8).append("element", null, paramAttributes, true).append("\n");
					}
					appendIndent(buf, 6).closeTag("sequence").append("\n");
					appendIndent(buf, 4).closeTag("complexType").append("\n");
					appendIndent(buf, 2).closeTag("element").append("\n");
					Iterator itTmp = toDynamicGenerateSchemaTypeSet.iterator();
					while (itTmp.hasNext()) {
						String requestParamSchemaType = (String)itTmp.next();
						if (getDynamicGeneratedSchemaTypeFromMap(restServiceName, requestParamSchemaType)!=null) {
							buf.append(getDynamicGeneratedSchemaTypeFromMap(restServiceName, requestParamSchemaType));
							generatedDynamicSchemaTypeSet.add(requestParamSchemaType);
						}
						// Seven is the length of the "arrayOf" prefix, so each pass strips one
						// array level from the name.
						String requestParamSchemaElement = requestParamSchemaType.substring(7);
						while(needDynamicGenerate(generatedDynamicSchemaTypeSet, requestParamSchemaType)) {
							if (getDynamicGeneratedSchemaTypeFromMap(restServiceName, requestParamSchemaElement)!=null) {
								buf.append(getDynamicGeneratedSchemaTypeFromMap(restServiceName, requestParamSchemaElement));
								generatedDynamicSchemaTypeSet.add(requestParamSchemaElement);
							}
							requestParamSchemaElement = requestParamSchemaElement.substring(7);
						}
					}
				}
				// Types found directly in schemaTypeMap, such as "int" or "java.lang.String", get
				// no element here; arrays like "[I" are not keys there, so they do.
				if (m.getReturnType()!=null && schemaTypeMap.get(m.getReturnType().getType())==null) {
					String responseSchemaTypeName = getSchemaType(restServiceName, m.getReturnType().getType());
					String responseElementName = getSchemaTypeWithoutNS(responseSchemaTypeName);
					// Element names are deduplicated across methods, so two methods returning
					// Order produce a single "order" element, matching the name the WADL
					// representation references.
					if (!generatedDynamicSchemaElementSet.contains(responseElementName)) {
						appendIndent(buf, 2).append("element", null, new String[][] { { "name",(responseElementName) }, { "type",(responseSchemaTypeName) } }, true).append("\n");
						generatedDynamicSchemaElementSet.add(responseElementName);
					}
				}
			}
		}
		buf.closeTag("schema");
		// The finished XSD is cached under the requested file name, as the lookup at the top
		// expects.
		generatedXSDMap.put(xsdFileName, buf.toString());
		log.info("generated xsd: " + buf.toString());
		return buf.toString();
	}

	/**
	 * Prints the JVM class names of primitive and String arrays, such as "[D" and
	 * "[Ljava.lang.String;", the forms the type-name parsing above expects.
	 */
	public static void main (String args[]) {
		System.out.println("0".substring(0));
		
		double[] doubles = {12};
		int[] ints = {12};
		long[] longs = {12};

		float[] floats = {12};
		String[] strings = {"12"};
		boolean[] booleans = {false};
		byte[] bytes = {12};
		char[] chars = {12};


		System.out.println(doubles.getClass().getName());
		System.out.println(ints.getClass().getName());
		System.out.println(longs.getClass().getName());
		System.out.println(floats.getClass().getName());
		System.out.println(strings.getClass().getName());
		System.out.println(booleans.getClass().getName());
		System.out.println(bytes.getClass().getName());
		System.out.println(chars.getClass().getName());
		try {
			Class.forName("java.lang.Double").newInstance();
			Constructor cc = Class.forName("java.lang.Double").getConstructor((Class[])null);
			System.out.println(cc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
