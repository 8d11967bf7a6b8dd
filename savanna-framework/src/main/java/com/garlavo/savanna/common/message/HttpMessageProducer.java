/*
 * Delivers a stored message as an HTTP POST. The URL comes from the message's msgTo, and
 * connection options and request headers come from the first programDetail element in the
 * content's XML header. The body is the deserialized payload turned into a string. Only
 * send(Message, MessageContent) works; the other send variants and getDestination throw
 * UnsupportedOperationException. Any failure is logged and rethrown as a RuntimeException.
 */
package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.HttpClient;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.XmlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.jms.Destination;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Producer to send Http reuqest.
 *
 */
public class HttpMessageProducer extends AbstractMessageProducer {
    private final static Logger logger = Logger.getInstance(HttpMessageProducer.class);

    /**
     * Not supported.
     */
    public void send(Object message) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    /**
     * Not supported.
     */
    public void send(String type, Object message) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    /**
     * Not supported.
     */
    public void send(Map properties, Object message) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    /**
     * Send the http content.
     *
     * @param message Message object.
     * @param msgContent MessageContent object.
     */
    public void send(Message message, MessageContent msgContent) {
        try {
            // A malformed msgTo fails here, before the header XML is parsed.
            HttpClient httpClient = new HttpClient(new URL(message.getMsgTo()));

            Map headers = null;
            Document doc = XmlUtil.createDocumentByContent(msgContent.getMsgHeader());
            // Only the first programDetail element is read, and the map XmlUtil.toMap builds from
            // it serves both as client options and as request properties.
            NodeList nodeList = doc.getElementsByTagName("programDetail");

            // With no programDetail element, the POST method, proxy, timeouts and headers are all
            // left unset on the client before sending.
            if (nodeList.getLength() > 0) {
                Node item = nodeList.item(0);
                headers = XmlUtil.toMap(item);
                // Keys are matched with this exact casing, e.g. Proxyport and Readtimeout. These
                // option entries stay in the map, so they are also passed on as request
                // properties.
                String proxy = (String) headers.get("Proxy");
                String proxyPort = (String) headers.get("Proxyport");
                String useCache = (String) headers.get("Usecache");
                String connectionTimeOut = (String) headers.get("Connectiontimeout");
                String readTimeOut = (String) headers.get("Readtimeout");
                String userName = (String) headers.get("Username");
                String password = (String) headers.get("Password");
                String followRedirect = (String) headers.get("followRedirect");
                // Authorization is added only when both user name and password are non-empty. Its
                // value is "Basic " followed by the encoded "user:password" bytes.
                if(!TextUtil.isEmpty(userName) && !TextUtil.isEmpty(password)){
                    String userAuth = userName + ":" + password;
                    headers.put("Authorization", "Basic " + TextUtil.encode(userAuth.getBytes()));
                }

                httpClient.setRequestMethod("POST");
                httpClient.setProxyHost(proxy);
                if (!TextUtil.isEmpty(proxyPort)) {
                    // A non-numeric port or timeout throws NumberFormatException, which the
                    // generic catch below wraps in a RuntimeException.
                    httpClient.setProxyPort(Integer.parseInt(proxyPort));
                }
                if (!TextUtil.isEmpty(useCache)) {
                    // parseBoolean yields true only for "true", ignoring case; any other text
                    // means false.
                    httpClient.setUseCaches(Boolean.parseBoolean(useCache));
                }
                if (!TextUtil.isEmpty(connectionTimeOut)) {
                    httpClient.setConnectTimeout(Integer.parseInt(connectionTimeOut));
                }
                if (!TextUtil.isEmpty(readTimeOut)) {
                    httpClient.setReadTimeout(Integer.parseInt(readTimeOut));
                }
                if (!TextUtil.isEmpty(followRedirect)) {
                    httpClient.setFollowRedirects(Boolean.parseBoolean(followRedirect));
                }
                httpClient.setRequestProperties(headers);
            }

            // The stored bytes are deserialized on every send. String.valueOf turns a null payload
            // into the text "null".
            String httpReqPayload = String.valueOf(msgContent.getMessageObject());
            httpClient.sendRequest(httpReqPayload);
        } catch (MalformedURLException mue) {
            logger.error(mue);
            throw new RuntimeException(mue);
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Not supported.
     */
    public Destination getDestination() {
        throw new java.lang.UnsupportedOperationException("Not supported yet");
    }

    public boolean isAsync() {
        return false;
    }

}
