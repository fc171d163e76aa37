// Stand-in for the torrenex service behind the SDK's native request URLs, which can't be had here.
// It is a licence server, so the permission request (id 1) is always refused; any other request
// answers isSuccess with a retval echoing the params it got and the body's byte count.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TorrenexService {

    private static final int PERMISSION = 1;

    /** Serves on the port of the torrenex.url property until stop is called. */
    public static HttpServer start() throws IOException {
        int port = URI.create(System.getProperty("torrenex.url")).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TorrenexService::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String id = exchange.getRequestURI().getPath().substring(1);
        JSONObject reply = new JSONObject();
        try {
            JSONObject retval = new JSONObject();
            if (id.equals(String.valueOf(PERMISSION))) {
                retval.put("permission", 0);
            } else {
                JSONObject params = new JSONObject(Forms.urlEncoded(exchange.getRequestURI().getRawQuery(), "UTF-8"));
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    for (Map.Entry<String, String> field : Forms.urlEncoded(new String(body, StandardCharsets.UTF_8), "UTF-8").entrySet()) {
                        params.put(field.getKey(), field.getValue());
                    }
                } else if (type.startsWith("multipart/form-data")) {
                    for (Forms.Part part : Forms.multipart(body, type)) {
                        params.put(part.name, part.fileName == null ? part.text() : part.fileName + ":" + part.data.length);
                    }
                }
                retval.put("id", Integer.parseInt(id));
                retval.put("params", params);
                retval.put("bytes", body.length);
            }
            reply.put("isSuccess", true);
            reply.put("retval", retval);
        } catch (Exception e) {
            throw new IOException(e);
        }
        Forms.sendJson(exchange, reply.toString());
    }
}
