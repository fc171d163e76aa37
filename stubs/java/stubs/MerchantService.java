// Stand-in for the merchant's back end at api.example (http on port 80 and https on 443 with the
// build's keystore, reached through the hosts file stubs/hosts), which can't be had here; the
// user's details are taken over https only. getAuthKey.do issues a fresh auth_key to a known
// partner asking with transcode 1014, and an error without auth_key otherwise; updateUserAuthKey.do
// records the form's idNo, idName and userid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MerchantService {

    private final List<String> partners;
    /** The user details recorded by updateUserAuthKey.do, in order. */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private HttpsServer secure;

    public MerchantService(String... partners) {
        this.partners = Arrays.asList(partners);
    }

    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/icredit/auth/getAuthKey.do", this::handle);
        server.start();
        secure = StubSecurity.serve(443, "/icredit/auth/", this::handle);
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject reply = new JSONObject();
        try {
            if (exchange.getRequestURI().getPath().endsWith("/getAuthKey.do")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if ("1014".equals(request.optString("transcode")) && partners.contains(request.optString("oid_partner"))) {
                    reply.put("ret_code", "0000").put("auth_key", UUID.randomUUID().toString().replace("-", ""));
                } else {
                    reply.put("ret_code", "1001").put("ret_msg", "商户不存在");
                }
            } else if (exchange.getRequestURI().getPath().endsWith("/updateUserAuthKey.do")) {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
                records.add(Forms.urlEncoded(new String(body, StandardCharsets.US_ASCII), charset));
                reply.put("ret_code", "0000");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        Forms.sendJson(exchange, reply.toString());
    }
}
