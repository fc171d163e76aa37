// Stand-in for the verification service (cloud OCR, identity registry and face compare) behind
// AuthUrl.baseUrl, which can't be had here. It serves https with the build's keystore
// (-Dstubs.keystore), stores uploads and names them, checks each request's sign and auth_key, and
// answers from the request and its data file stubs/verification.json: the card the camera "sees",
// the bank card, and the registry of known identities with their compare scores. Success replies
// are encrypted under the request's key; errors are plain JSON.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VerificationService {

    private static final String PATH = "/authserver/sdk/";
    private static final String[] RAW_FIELDS = {"timer_active", "photo_active", "device_info"};

    private final JSONObject data;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private HttpsServer server;

    public VerificationService() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/verification.json")), StandardCharsets.UTF_8));
    }

    /** Serves on a free port of this machine; returns the address for AuthUrl.baseUrl. */
    public String start() throws Exception {
        server = StubSecurity.serve(0, PATH, this::handle);
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(PATH.length(), path.length() - ".htm".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            reply = "photoup".equals(method)
                    ? upload(body, exchange.getRequestHeaders().getFirst("Content-Type"))
                    : call(method, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            reply = error("709999", "接口异常: " + e).toString();
        }
        Forms.sendJson(exchange, reply);
    }

    private String upload(byte[] body, String contentType) throws Exception {
        for (Forms.Part part : Forms.multipart(body, contentType)) {
            if ("buf_photo".equals(part.name) && part.data.length > 0) {
                String name = "file_" + UUID.randomUUID().toString().replace("-", "") + ".dat";
                uploads.put(name, part.data);
                return success().put("filename", name).toString();
            }
        }
        return error("700001", "商户请求参数校验错误[buf_photo]").toString();
    }

    private String call(String method, JSONObject signed) throws Exception {
        byte[] key = Base64.getDecoder().decode(signed.getString("key"));
        byte[] iv = Base64.getDecoder().decode(signed.getString("iv"));
        byte[] salt = Base64.getDecoder().decode(signed.getString("salt"));
        String body = signed.getString("data");
        if (!StubSecurity.hmacHex(key, salt, body.getBytes(StandardCharsets.UTF_8)).equals(signed.getString("sign"))) {
            return error("700003", "签名校验失败").toString();
        }
        JSONObject request = new JSONObject(body);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (!java.util.Arrays.asList(RAW_FIELDS).contains(name)) {
                request.put(name, URLDecoder.decode(request.optString(name), "UTF-8"));
            }
        }
        JSONObject reply = request.optString("auth_key").isEmpty()
                ? error("700001", "商户请求参数校验错误[auth_key]") : answer(method, request);
        if (!"000000".equals(reply.optString("ret_code"))) {
            return reply.toString();
        }
        reply.put("transcode", request.optString("transcode")).put("user_id", request.optString("user_id"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(reply.toString().getBytes(StandardCharsets.UTF_8));
        String payload = Base64.getEncoder().encodeToString(sealed) + "." + StubSecurity.hmacHex(key, salt, sealed);
        return new JSONObject().put("payload", payload).toString();
    }

    private JSONObject answer(String method, JSONObject r) throws Exception {
        JSONObject card = data.getJSONObject("card");
        switch (method) {
            case "idcardinfopre":
                return uploaded(r, "front_card") ? copy(success(), card, "id_name", "id_no", "flag_sex",
                        "date_birthday", "addr_card").put("token", token()).put("oid_authorder", token()) : notUploaded();
            case "idcardinfoOcr":
                return uploaded(r, "back_card") ? copy(success(), card, "branch_issued", "start_card") : notUploaded();
            case "idcardsingleocr":
                if (!uploaded(r, "photo_card")) {
                    return notUploaded();
                }
                return "back".equals(r.optString("side_card")) ? copy(success(), card, "branch_issued", "start_card")
                        : copy(success(), card, "id_name", "id_no", "flag_sex", "date_birthday", "addr_card");
            case "bankcardinfoOcr":
                return uploaded(r, "photo_bankcard") ? copy(success(), data.getJSONObject("bank_card"), "name_bank",
                        "no_bankcard", "code_bank", "type_bankcard").put("info_order", r.optString("info_order")) : notUploaded();
            case "simplesuperauthphoto":
                return uploaded(r, "front_card") && uploaded(r, "back_card") ? success().put("token", r.optString("token"))
                        : notUploaded();
            case "identityauthquery":
                return success().put("token", token()).put("flag_idcheck", person(r) == null ? "0" : "1");
            case "identityauthsdk":
                return person(r) == null ? unknown(r, false) : success().put("flag_idcheck", "1");
            case "superrealauth":
            case "livingfaceauth":
            case "simplesuperrealauth":
            case "sectionalchargesimpleauth":
            case "simplefacecompare":
                if ("sectionalchargesimpleauth".equals(method) && "1".equals(r.optString("flag_oper"))) {
                    // Passed without liveness: only the identity check is answered.
                    return success().put("flag_oper", "1").put("result_auth", person(r) == null ? "F" : "T");
                }
                if (!uploaded(r, "photo_living") || ("simplefacecompare".equals(method) && !uploaded(r, "photo_user"))) {
                    return notUploaded();
                }
                JSONObject person = person(r);
                if (person == null) {
                    return unknown(r, !"superrealauth".equals(method) && !"livingfaceauth".equals(method));
                }
                return compared(success(), person).put("id_name", person.getString("id_name"))
                        .put("id_no", person.getString("id_no")).put("oid_authorder", r.optString("oid_authorder"));
            case "video_faceauth":
                JSONObject user = find("user_id", r.optString("user_id"));
                if (!uploaded(r, "photo_living")) {
                    return notUploaded();
                }
                return user == null ? unknown(r, false) : compared(success(), user);
            case "video_upload":
                return uploaded(r, "video") && uploaded(r, "photo_living") ? copy(success(), r, "result_auth",
                        "be_idcard", "info_order").put("no_order", token())
                        .put("dt_order", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())) : notUploaded();
            default:
                return error("700001", "商户请求参数校验错误[" + method + "]");
        }
    }

    private boolean uploaded(JSONObject r, String field) {
        return uploads.containsKey(r.optString(field));
    }

    private JSONObject person(JSONObject r) throws Exception {
        JSONObject person = find("id_no", r.optString("id_no"));
        return person != null && person.getString("id_name").equals(r.optString("id_name")) ? person : null;
    }

    private JSONObject find(String field, String value) throws Exception {
        JSONArray registry = data.getJSONArray("registry");
        for (int i = 0; i < registry.length(); i++) {
            if (registry.getJSONObject(i).getString(field).equals(value)) {
                return registry.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject compared(JSONObject reply, JSONObject person) throws Exception {
        int score = person.getInt("score");
        return reply.put("result_auth", score >= data.getInt("pass_score") ? "T" : "F")
                .put("be_idcard", String.valueOf(score / 100.0));
    }

    /** An identity the registry doesn't hold: a simple flow gets a new token to start again with. */
    private JSONObject unknown(JSONObject r, boolean restart) throws Exception {
        JSONObject reply = error("500006", "身份信息不存在，请重新认证");
        return restart ? reply.put("token", token()).put("oid_authorder", token()) : reply;
    }

    private static JSONObject notUploaded() throws Exception {
        return error("500001", "文件不存在，请重新上传");
    }

    private static JSONObject success() throws Exception {
        return new JSONObject().put("ret_code", "000000").put("ret_msg", "交易成功");
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("ret_code", code).put("ret_msg", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject to, JSONObject from, String... fields) throws Exception {
        for (String field : fields) {
            to.put(field, from.optString(field));
        }
        return to;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
