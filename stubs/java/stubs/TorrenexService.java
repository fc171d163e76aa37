// Stand-in for the torrenex service behind the SDK's native request URLs, which can't be had here.
// It is a licence server, so the permission request (id 1) is always refused; any other request
// answers isSuccess with a retval echoing the params it got and the body's byte count.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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
                JSONObject params = new JSONObject();
                putForm(params, exchange.getRequestURI().getRawQuery());
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    putForm(params, new String(body, StandardCharsets.UTF_8));
                } else if (type.startsWith("multipart/form-data")) {
                    putParts(params, new String(body, StandardCharsets.ISO_8859_1),
                            type.substring(type.indexOf("boundary=") + 9).split(";")[0]);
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
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void putForm(JSONObject params, String form) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text parts by name; file parts by name with their file name and size. */
    private static void putParts(JSONObject params, String body, String boundary) throws Exception {
        for (String part : body.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            int fileAt = part.indexOf("filename=\"");
            if (fileAt >= 0 && fileAt < headerEnd) {
                String fileName = part.substring(fileAt + 10, part.indexOf('"', fileAt + 10));
                params.put(name, fileName + ":" + value.length());
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
