package com.garlavo.savanna.support.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.util.ServiceException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

/**
 * RestClient against a small REST endpoint on a free local port: it answers
 * a GET with a greeting, echoes a POSTed XML body and faults on /fail.
 */
public class RestClientTest
{
    @Test
    public void getsPostsXmlAndThrowsTheFault() throws Exception
    {
        // Port 0 takes a free port, and a backlog of 0 leaves the queue size to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shop", new HttpHandler()
        {
            public void handle(HttpExchange ex) throws IOException
            {
                // The context is /shop, so a path such as /shop/greet is picked out by its last
                // segment.
                String path = ex.getRequestURI().getPath();
                String answer;
                int status = 200;
                if (path.endsWith("/greet"))
                {
                    // Echoes the method and the raw query, so the assertion sees how the client
                    // encoded the arguments, for example name=Ann.
                    answer = ex.getRequestMethod() + " hello " + ex.getRequestURI().getQuery();
                }
                else if (path.endsWith("/order"))
                {
                    // an XML body whose root is named after the last segment of the path, echoed
                    answer = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                    // Answers 400 unless the body holds an order root and the content type is
                    // exactly application/xml, so a wrongly encoded POST fails the test.
                    status = answer.contains("<order>") && "application/xml".equals(ex.getRequestHeaders().getFirst("Content-Type")) ? 200 : 400;
                }
                else
                {
                    status = 500;
                    // Any other path is answered with 500 and a fault element that carries a code
                    // and a text.
                    answer = "<fault><faultCode>NO_STOCK</faultCode><faultString>none left</faultString></fault>";
                }
                byte[] body = answer.getBytes("UTF-8");
                // Sending the exact body length first lets the server write a fixed-length
                // response; closing the stream completes the exchange.
                ex.sendResponseHeaders(status, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        try
        {
            RestClient client = new RestClient("http://127.0.0.1:" + server.getAddress().getPort() + "/shop");
            client.setTimeout(1000); // the default (20: 20 ms to connect, 200 ms to read) is short for a loaded machine
            Map args = new HashMap();
            args.put("name", "Ann");
            assertEquals("GET hello name=Ann", client.sendRESTRequest("/greet", "GET", args));

            args.put("qty", "2");
            // Map.class makes the client read the echoed XML back into a Map. Values come back as
            // text, so qty is "2".
            Map order = (Map) client.sendRESTRequest("/order", "POST", args, Map.class);
            assertEquals("Ann", order.get("name"));
            assertEquals("2", order.get("qty"));

            try
            {
                // Null arguments mean the request is sent without parameters.
                client.sendRESTRequest("/fail", "GET", null);
                fail();
            }
            catch (ServiceException ex)
            {
                // The fault's code and text become the code and message of the ServiceException.
                assertEquals("NO_STOCK", ex.getCode());
                assertEquals("none left", ex.getMessage());
            }
        }
        finally
        {
            // stop(0) closes the server at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
