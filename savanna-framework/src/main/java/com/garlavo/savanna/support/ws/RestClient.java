/*
 * Sends requests to a REST service rooted at serviceUrl through the framework's HttpClient and
 * turns the reply into a string or an object. sendRESTRequest builds the target URL from the base
 * and a relative path and applies the per-instance timeout. A GET opens a connection carrying
 * args; any other method sends args as an XML body. Both paths end in parseResponse, which turns
 * non-200 replies into ServiceException and otherwise returns the raw body or maps the XML onto
 * returnType.
 */
package com.garlavo.savanna.support.ws;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.HttpClient;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.ServiceException;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.UrlUtil;
import com.garlavo.savanna.common.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * To send a RESTfull request and return the response. The response could be an XML model object or just a simple string.
 * 
 */
public class RestClient {
    private static Logger log = Logger.getInstance(RestClient.class);

    private String serviceUrl;
    private int timeout = 20;

    public RestClient(String serviceUrl) {
        setServiceUrl(serviceUrl);
    }

    public void setServiceUrl(String url) {
		this.serviceUrl = url;
	}
    
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Send a RESTful request and return the response data as String.
     *
     * @param path relative resource path, for example /parent/node
     * @param httpMethod HTTP Request mehtod. GET, POST, PUT or DELETE
     * @param args request arguments
     * @return the response data as String
     * @throws IOException I/O exception
     */
    public String sendRESTRequest(String path, String httpMethod, Map args) throws IOException {       
    	// Passing a null returnType makes parseResponse return the body as a String, so the cast
    	// holds.
    	return (String) sendRESTRequest(path, httpMethod, args, null);
    }

    public Object sendRESTRequest(String path, String httpMethod, Map args, Class returnType)
    throws IOException {
        HttpClient client = new HttpClient();
        if (httpMethod != null) client.setRequestMethod(httpMethod);
	    client.setUrl(toURL(serviceUrl, path));
	    
	    // A timeout of zero or below leaves HttpClient's own settings. Otherwise the read timeout
	    // is ten times the connect timeout; e.g. 20 gives 20 and 200.
	    if (timeout > 0) {
		    client.setConnectTimeout(timeout);
		    client.setReadTimeout(timeout * 10);
	    }

        // Only the exact string "GET" takes this path. Lower case, other methods and a null method
        // all send args as an XML body below.
        if ("GET".equals(httpMethod))
        {
            URLConnection con = client.openConnection(args);
            try {
                return parseResponse(client, con, returnType);
            } finally {
                client.close(con);
            }
        }

        //default the map tag to the last segment of the path
        if (args != null && args.get("$MAP_TAG") == null && !TextUtil.isEmpty(path)){
            int idx = path.lastIndexOf('/');
            args.put("$MAP_TAG", path.substring(idx+1));
        }

        // The same encoding is passed to XmlUtil.toXml and to the writer, falling back to utf-8
        // when the client reports none.
        String encoding = client.getContentEncoding();
        if (encoding == null) encoding = "utf-8";

        String data = XmlUtil.toXml(args, null, encoding);
        if (log.isDebugEnabled()) log.debug("Post data: "+data);
        
        client.setContentType("application/xml");
        URLConnection conn = client.openConnection();

        OutputStream os = null;
        try {
            os = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
            writer.write(data);
            writer.flush();
            // Closing the writer and stream before reading the reply completes the request body.
            // os is then nulled, so the close in finally is meant for a stream left open by a
            // failed write.
            writer.close();
            os.close();
            os = null;

            //Read response data
            return parseResponse(client, conn, returnType);
        } finally {
            client.close(os);
            client.close(conn);
        }
    }

    private URL toURL(String base, String path) throws IOException {
        return new URL(UrlUtil.concat(base, path));
    }

    private Object parseResponse(HttpClient client, URLConnection con, Class returnType) throws IOException {
        int responseCode = client.getResponseCode(con);
        // Any code other than 200, even 201 or 204, is handled as a failure.
        if (HttpURLConnection.HTTP_OK != responseCode) {
            String resp = client.getResponseBody(con);// try to read response body

            Map fault = null;
            try {
                // A body containing a <fault> tag or a quoted "code" key is parsed as XML without
                // its root. Parse errors are swallowed, so the plain HTTP-code ServiceException is
                // thrown instead.
                if (resp.indexOf("<fault>") != -1 || resp.indexOf("\"code\"") != -1) {
                    fault = toMap(resp, true);
                }
            } catch (Exception ex) {/*ignore*/ }

            // faultCode and faultString are checked before code and message; e.g. a fault with
            // faultCode "X" becomes a ServiceException carrying "X" and its faultString.
            if (fault == null)
                throw new ServiceException("HTTP-"+responseCode, resp);
            else if (fault.containsKey("faultCode"))
                throw new ServiceException((String) fault.get("faultCode"), (String) fault.get("faultString"));
            else if (fault.containsKey("code"))
                throw new ServiceException((String) fault.get("code"), (String) fault.get("message"));
        }

        if (returnType == null) {
            return client.getResponseBody(con); //return the response body
        }

        InputStream is = null;
        try {
            is = con.getInputStream();
            Document doc = XmlUtil.load(is, false);
            if (log.isDebugEnabled()) log.debug("Returned: "+XmlUtil.toString(doc));

            // The document's first child is mapped onto returnType.
            return XmlUtil.toObject(doc.getFirstChild(), returnType);
        } finally {
            client.close(is);
        }
    }

    public Map toMap(String xml, boolean ignoreRoot) {
        // getBytes uses the platform default charset. With ignoreRoot set, the document's first
        // child is mapped instead of the whole document, and load failures surface as
        // NestedRuntimeException.
        ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
        try {
            Document doc = XmlUtil.load(is, false);
            return XmlUtil.toMap(ignoreRoot ? doc.getFirstChild() : doc, true);
        } catch (IOException ex) {
            throw new NestedRuntimeException(ex);
        } finally {
            try {
                is.close();
            } catch (IOException ex) {/*ignore*/ }
        }
    }
}
