/*
 * Each openConnection call builds a fresh URLConnection from the fields set on the instance, so
 * settings must be made before the call. A URL must be set first, or building the address fails.
 * sendRequest opens a connection, writes the body and reads the reply through getResponseBody,
 * which checks isBadResponse to pick the stream. It then closes the stream and disconnects.
 * Nothing is synchronized, so the settings are shared by every caller of the instance.
 */
package com.garlavo.savanna.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

/**
 * A small HTTP client over java.net: it opens connections to one URL with
 * the request method, content type, timeouts, proxy and request properties
 * set on it; arguments given to {@link #openConnection(Map)} go into the
 * query string.
 */
public class HttpClient
{
    private URL m_url;
    /**
     * GET by default; POST or PUT also turn output on in openConnection.
     */
    private String m_requestMethod = "GET";
    private String m_contentType;
    /**
     * 0 (the default) leaves the URLConnection's own timeout; only positive values are applied.
     */
    private int m_connectTimeout;
    private int m_readTimeout;
    private String m_proxyHost;
    /**
     * Only used when the proxy host is non-empty.
     */
    private int m_proxyPort = 80;
    private boolean m_useCaches;
    private boolean m_followRedirects = true;
    private Map m_requestProperties;

    public HttpClient()
    {
    }

    public HttpClient(URL url)
    {
        m_url = url;
    }

    public URL getUrl()
    {
        return m_url;
    }

    public void setUrl(URL url)
    {
        m_url = url;
    }

    public void setRequestMethod(String requestMethod)
    {
        m_requestMethod = requestMethod;
    }

    public void setContentType(String contentType)
    {
        m_contentType = contentType;
    }

    /**
     * The charset of the content type, null when it names none.
     */
    public String getContentEncoding()
    {
        // Takes everything after "charset=": for "text/xml; charset=ISO-8859-1", idx+8 skips the 8
        // characters of "charset=" and gives "ISO-8859-1".
        int idx = m_contentType == null ? -1 : m_contentType.indexOf("charset=");
        return idx < 0 ? null : m_contentType.substring(idx + 8).trim();
    }

    public void setConnectTimeout(int connectTimeout)
    {
        m_connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        m_readTimeout = readTimeout;
    }

    public void setProxyHost(String proxyHost)
    {
        m_proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort)
    {
        m_proxyPort = proxyPort;
    }

    public void setUseCaches(boolean useCaches)
    {
        m_useCaches = useCaches;
    }

    public void setFollowRedirects(boolean followRedirects)
    {
        m_followRedirects = followRedirects;
    }

    /**
     * Request headers, sent with every connection.
     */
    public void setRequestProperties(Map requestProperties)
    {
        m_requestProperties = requestProperties;
    }

    public URLConnection openConnection() throws IOException
    {
        // With no arguments, the query string stays as the URL has it.
        return openConnection(null);
    }

    /**
     * Opens, without connecting yet, a connection to the URL with the given
     * arguments added to its query string.
     */
    public URLConnection openConnection(Map args) throws IOException
    {
        StringBuffer buf = new StringBuffer(m_url.toString());
        if (args != null && !args.isEmpty())
        {
            char sep = m_url.getQuery() == null ? '?' : '&';
            for (Iterator it = args.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                // String.valueOf turns a null key or value into the text "null" before it is
                // encoded.
                buf.append(sep).append(UrlUtil.encode(String.valueOf(entry.getKey())));
                buf.append('=').append(UrlUtil.encode(String.valueOf(entry.getValue())));
                sep = '&';
            }
        }
        URL url = new URL(buf.toString());
        URLConnection conn = TextUtil.isEmpty(m_proxyHost) ? url.openConnection()
            : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_proxyHost, m_proxyPort)));
        // A connection that is not HTTP, such as one for a file: URL, skips the method and
        // redirect settings.
        if (conn instanceof HttpURLConnection)
        {
            ((HttpURLConnection) conn).setRequestMethod(m_requestMethod);
            ((HttpURLConnection) conn).setInstanceFollowRedirects(m_followRedirects);
        }
        conn.setUseCaches(m_useCaches);
        // Other methods open no output stream here; sendRequest turns output on itself.
        conn.setDoOutput("POST".equals(m_requestMethod) || "PUT".equals(m_requestMethod));
        if (m_connectTimeout > 0)
            conn.setConnectTimeout(m_connectTimeout);
        if (m_readTimeout > 0)
            conn.setReadTimeout(m_readTimeout);
        if (m_contentType != null)
            conn.setRequestProperty("Content-Type", m_contentType);
        if (m_requestProperties != null)
        {
            for (Iterator it = m_requestProperties.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                // Entries with a null value are skipped, not sent as "null".
                if (entry.getValue() != null)
                    conn.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return conn;
    }

    /**
     * Sends the data as the request body and returns the response body.
     *
     * @throws IOException when it cannot be sent or the response is bad
     */
    public String sendRequest(String data) throws IOException
    {
        URLConnection conn = openConnection();
        OutputStream os = null;
        try
        {
            // Output must be on before getOutputStream, whatever the request method is.
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            String encoding = getContentEncoding();
            // Uses the charset of the content type, else UTF-8; a charset name Java does not know
            // throws UnsupportedEncodingException, which is an IOException.
            os.write(data.getBytes(encoding == null ? "UTF-8" : encoding));
            os.close();
            // Nulled after closing so the finally block does not close it again.
            os = null;
            // The body is read before the status check, so an error body ends up in the exception
            // message, as in "HTTP-500: ...".
            String body = getResponseBody(conn);
            if (isBadResponse(conn))
                throw new IOException("HTTP-" + getResponseCode(conn) + ": " + body);
            return body;
        }
        finally
        {
            close(os);
            close(conn);
        }
    }

    public int getResponseCode(URLConnection conn) throws IOException
    {
        // Assumes an HTTP connection; any other kind fails the cast with ClassCastException.
        return ((HttpURLConnection) conn).getResponseCode();
    }

    /**
     * Whether the response code is not a success (2xx).
     */
    public boolean isBadResponse(URLConnection conn) throws IOException
    {
        int code = getResponseCode(conn);
        // For example, 200 and 204 pass, while 199, 304 and 404 count as bad.
        return code < 200 || code >= 300;
    }

    /**
     * The response body (the error body for a bad response) in the charset
     * of the response, UTF-8 when it names none.
     */
    public String getResponseBody(URLConnection conn) throws IOException
    {
        // A bad response is read from the error stream, which can be null when the server sent no
        // body; then "" is returned.
        InputStream is = isBadResponse(conn) ? ((HttpURLConnection) conn).getErrorStream() : conn.getInputStream();
        if (is == null)
            return "";
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1, collecting every chunk in memory.
            for (int n = is.read(buf); n >= 0; n = is.read(buf))
                out.write(buf, 0, n);
            String type = conn.getContentType();
            int idx = type == null ? -1 : type.indexOf("charset=");
            // The charset is taken from the response's Content-Type, not from this client's
            // content type.
            return out.toString(idx < 0 ? "UTF-8" : type.substring(idx + 8).trim());
        }
        finally
        {
            close(is);
        }
    }

    public void close(URLConnection conn)
    {
        // Other kinds of connection have nothing to disconnect.
        if (conn instanceof HttpURLConnection)
            ((HttpURLConnection) conn).disconnect();
    }

    public void close(InputStream is)
    {
        try
        {
            // Accepts null, and swallows close errors so cleanup never hides the first exception.
            if (is != null)
                is.close();
        }
        catch (IOException ex)
        {
            // ignored
        }
    }

    public void close(OutputStream os)
    {
        try
        {
            if (os != null)
                os.close();
        }
        catch (IOException ex)
        {
            // ignored
        }
    }
}
