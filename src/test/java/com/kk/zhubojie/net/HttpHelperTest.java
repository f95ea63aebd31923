/*
 * Starts a local HTTP server that answers by path, then checks the code and description
 * HttpHelper's get, delete and create report for each answer. With the server stopped, it checks
 * that a call throws an ApiException with code 0. The server is stopped in the finally block, so
 * the last check always meets a closed port.
 */
package com.kk.zhubojie.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.kk.zhubojie.db.entity.LookupEntry;
import com.sun.net.httpserver.HttpServer;
import com.zaltatro.framework.component.base.ApiException;
import java.net.InetSocketAddress;
import org.junit.Test;

/** What the screens branch on: the server's error code from an error body, the status otherwise, 0 with no answer. */
public class HttpHelperTest {

    @Test
    public void errorBodiesBecomeCodesAndNoAnswerIsCodeZero() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the host.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status depends on the path prefix: /json gives 400, /gone 403, anything else
            // 500. Only /plain gets a plain-text body; every other path gets the JSON error with
            // code 10021.
            int status = path.startsWith("/json") ? 400 : path.startsWith("/gone") ? 403 : 500;
            byte[] body = (path.startsWith("/plain") ? "oops" : "{\"error\":{\"code\":10021,\"message\":\"bad code\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            LookupEntry json = HttpHelper.get(host + "/json", null);
            assertEquals(10021, json.getCode());
            assertEquals("bad code", json.getDescription());

            LookupEntry plain = HttpHelper.get(host + "/plain", null);
            assertEquals(500, plain.getCode());
            assertEquals("oops", plain.getDescription());

            // a 403 stays 403 whatever code its body carries: the screens send the user to log in again
            assertEquals(403, HttpHelper.delete(host + "/gone", null).getCode());
            assertEquals(10021, HttpHelper.create(host + "/json", "{}", null).getCode());
        } finally {
            server.stop(0);
        }
        // The same URL after the stop: with nothing listening, the call must throw with code 0.
        try {
            HttpHelper.get(host + "/json", null);
            fail("no server, no answer");
        } catch (ApiException e) {
            assertEquals(0, e.getCode());
        }
    }
}
