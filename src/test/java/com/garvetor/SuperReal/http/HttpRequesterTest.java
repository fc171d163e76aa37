/*
 * Exercises HttpRequester against a local VerificationService. setUp writes the service's base URL
 * into the static AuthUrl.baseUrl, and later tests overwrite it to reach missing paths or dead
 * ports. upload posts a few image bytes with the common device parameters and returns the file
 * name the service assigns; the other service calls carry that name inside a JSON request built by
 * bean. Replies are read back as JSON through BaseResponse.toJson, and failures are told apart by
 * ret_code: 700001 for an empty auth key, 709999 for an altered payload, and 700002 for refused or
 * silent connections. Unreadable replies and missing endpoints give the full SYSTEM_EXCEPTION text
 * instead.
 */
package com.garvetor.SuperReal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvetor.SuperReal.crypto.RequestSigner;
import com.garvetor.SuperReal.module.BaseResponse;
import com.garvetor.SuperReal.util.AuthUrl;
import com.garvetor.SuperReal.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.net.ssl.HttpsURLConnection;

import stubs.VerificationService;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    private static final String NAME = "张三";
    private static final String ID_NO = "11010519491231002X";

    /**
     * One shared instance serves every test. Nothing on it is reset, only the static base URL.
     */
    private final HttpRequester requester = HttpRequester.INSTANCE;
    private final Context context = RuntimeEnvironment.getApplication();
    private VerificationService service;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        service = new VerificationService();
        baseUrl = service.start();
        // Set before every test because several tests point it elsewhere.
        AuthUrl.baseUrl = baseUrl;
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private String upload() throws Exception {
        Map<String, String> params = new HashMap<>();
        DeviceInfo.INSTANCE.putCommonParams(params, context);
        // The bytes begin with the JPEG start-of-image marker 0xFF 0xD8, followed by three filler
        // bytes.
        BaseResponse response = requester.uploadPhoto(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3}, params);
        assertTrue(response.toJson(), response.isSuccess());
        String name = new JSONObject(response.toJson()).getString("filename");
        assertFalse(name.isEmpty());
        return name;
    }

    /**
     * Takes alternating key and value arguments after the fixed user_id and auth_key, and an odd
     * count reads past the array and throws. For example, bean("front_card", "f1") gives
     * {"user_id":"user-1","auth_key":"key-1","front_card":"f1"}, and a later pair with an existing
     * key replaces that key's value.
     */
    private static JSONObject bean(Object... fields) throws Exception {
        JSONObject bean = new JSONObject().put("user_id", "user-1").put("auth_key", "key-1");
        for (int i = 0; i < fields.length; i += 2) {
            bean.put((String) fields[i], fields[i + 1]);
        }
        return bean;
    }

    private static JSONObject reply(BaseResponse response) throws Exception {
        return new JSONObject(response.toJson());
    }

    @Test
    public void uploadsThePhoto() throws Exception {
        upload();
    }

    @Test
    public void everyServiceCallAnswersDecrypted() throws Exception {
        String photo = upload();
        String video = upload();
        Object[] identity = {"id_name", NAME, "id_no", ID_NO, "token", "t"};
        // Three lists kept index-aligned: the call, its request bean, and one "field=value" pair
        // that the decrypted reply must contain. A new case needs an entry in each list.
        List<BiFunction<Context, String, BaseResponse>> calls = new ArrayList<>();
        List<JSONObject> beans = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        calls.add(requester::idCardInfoPre); beans.add(bean("front_card", photo)); expected.add("id_no=" + ID_NO);
        calls.add(requester::idCardInfoOcr); beans.add(bean("back_card", photo)); expected.add("start_card=20100101-20300101");
        calls.add(requester::idCardSingleOcr); beans.add(bean("photo_card", photo, "side_card", "front")); expected.add("id_name=" + NAME);
        calls.add(requester::bankCardInfoOcr); beans.add(bean("photo_bankcard", photo)); expected.add("no_bankcard=6222020000000000000");
        calls.add(requester::simpleSuperAuthPhoto); beans.add(bean("front_card", photo, "back_card", photo, "token", "t")); expected.add("token=t");
        calls.add(requester::identityAuthQuery); beans.add(bean(identity)); expected.add("flag_idcheck=1");
        calls.add(requester::identityAuthSdk); beans.add(bean(identity)); expected.add("flag_idcheck=1");
        calls.add(requester::superRealAuth); beans.add(bean(identity).put("photo_living", photo)); expected.add("result_auth=T");
        calls.add(requester::simpleSuperRealAuth); beans.add(bean(identity).put("photo_living", photo)); expected.add("result_auth=T");
        calls.add(requester::sectionalChargeSimpleAuth); beans.add(bean(identity).put("flag_oper", "1")); expected.add("result_auth=T");
        calls.add(requester::livingFaceAuth); beans.add(bean(identity).put("photo_living", photo)); expected.add("be_idcard=0.92");
        calls.add(requester::simpleFaceCompare); beans.add(bean(identity).put("photo_living", photo).put("photo_user", photo)); expected.add("result_auth=T");
        calls.add(requester::videoFaceAuth); beans.add(bean("photo_living", photo)); expected.add("result_auth=T");
        calls.add(requester::videoUpload); beans.add(bean("video", video, "photo_living", photo, "result_auth", "T")); expected.add("result_auth=T");
        for (int i = 0; i < calls.size(); i++) {
            BaseResponse ok = calls.get(i).apply(context, beans.get(i).toString());
            assertTrue(ok.toJson(), ok.isSuccess());
            // The expected pair is cut at '=', so the value must not contain '=' itself.
            String[] field = expected.get(i).split("=");
            assertEquals(field[1], reply(ok).getString(field[0]));
            // put changes the stored bean in place, and this is that bean's last use. An empty
            // auth_key must give 700001 for every call.
            BaseResponse noKey = calls.get(i).apply(context, beans.get(i).put("auth_key", "").toString());
            assertEquals("700001", noKey.ret_code);
        }

        // A file name the service never issued gives 500001.
        assertEquals("500001", requester.idCardInfoPre(context, bean("front_card", "never").toString()).ret_code);
        // An identity the service does not know gives 500006 together with a non-empty token.
        BaseResponse unknown = requester.simpleSuperRealAuth(context,
                bean("id_name", "王五", "id_no", "440524188001010014", "photo_living", photo).toString());
        assertEquals("500006", unknown.ret_code);
        assertFalse(reply(unknown).getString("token").isEmpty());
        // The same number under a different name is still answered, but with result_auth F.
        assertEquals("F", reply(requester.superRealAuth(context,
                bean("id_name", "李四", "id_no", "440524188001010014", "photo_living", photo).toString())).getString("result_auth"));
    }

    @Test
    public void alteredOrUnreadableRepliesEndAsSystemError() throws Exception {
        // Builds and signs the request by hand, so the raw sealed reply can be captured before
        // HttpRequester parses it.
        RequestData data = DeviceInfo.INSTANCE.buildRequest(context, bean(
                "id_name", NAME, "id_no", ID_NO).toString(), "1016", "identityauthquery");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(data.url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(RequestSigner.sign(data).getBytes(StandardCharsets.UTF_8));
        }
        String sealed = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Parsing the untouched reply must succeed, which shows that the failures below come from
        // the edits alone.
        assertTrue(requester.parseResponse(stream(sealed), data).isSuccess());

        String payload = new JSONObject(sealed).getString("payload");
        // Swaps only the first character between 'A' and 'B', so the payload always changes:
        // "Axyz" becomes "Bxyz", and any other first character becomes 'A'.
        String altered = (payload.charAt(0) == 'A' ? "B" : "A") + payload.substring(1);
        assertEquals("709999", requester.parseResponse(stream(new JSONObject().put("payload", altered).toString()), data).ret_code);
        // A body that is not JSON maps to the whole SYSTEM_EXCEPTION constant rather than to a
        // code.
        assertEquals(BaseResponse.SYSTEM_EXCEPTION, requester.parseResponse(stream("<html>"), data).toJson());

        // A path that does not exist on the server ends the same way.
        AuthUrl.baseUrl = baseUrl.replace("/authserver/sdk/", "/missing/");
        assertEquals(BaseResponse.SYSTEM_EXCEPTION, requester.identityAuthQuery(context, bean().toString()).toJson());
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refusedAndSilentServersEndAs700002() throws Exception {
        // Binding port 0 picks a free port. Closing the socket before the call leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            AuthUrl.baseUrl = "https://localhost:" + closed.getLocalPort() + "/authserver/sdk/";
        }
        BaseResponse refused = requester.identityAuthQuery(context, bean().toString());
        assertEquals("700002", refused.ret_code);
        // The refusal text is passed through in ret_msg.
        assertTrue(refused.getRet_msg(), refused.getRet_msg().contains("Connection refused"));

        List<Socket> held = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0)) {
            // The accepting thread keeps the socket open and never answers, so the request waits
            // until its read timeout.
            Thread acceptor = new Thread(() -> {
                try {
                    held.add(silent.accept());
                } catch (Exception ignored) {
                }
            });
            acceptor.start();
            AuthUrl.baseUrl = "https://localhost:" + silent.getLocalPort() + "/authserver/sdk/";
            BaseResponse timeout = requester.identityAuthQuery(context, bean().toString());
            assertEquals("700002", timeout.ret_code);
            // The timeout keeps the same 700002 code but has its own message.
            assertEquals("读取响应超时", timeout.getRet_msg());
        }
        // The held sockets are closed only after the server socket, once the request has already
        // given up.
        for (Socket socket : held) {
            socket.close();
        }
    }
}
