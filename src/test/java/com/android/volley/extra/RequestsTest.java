package com.android.volley.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.sun.net.httpserver.HttpServer;
import com.torrenex.sdk.FVSdk;
import com.torrenex.sdk.Frames;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import stubs.TorrenexService;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private HttpServer service;
    private FVSdk sdk;
    private VolleyResponse response;
    private final Response.Listener<VolleyResponse> listener = r -> response = r;

    @Before
    public void setUp() throws Exception {
        service = TorrenexService.start();
        sdk = FVSdk.getDefault();
        sdk.init(RuntimeEnvironment.getApplication(), "app");
    }

    @After
    public void tearDown() {
        FVSdk.destory();
        service.stop(0);
    }

    private JSONObject send(VolleyRequest request) throws Exception {
        response = null;
        sdk.sendRequest(request);
        while (response == null) {
            Frames.awaitMainLooper();
        }
        assertTrue(response.getRawData(), response.isSuccess());
        assertEquals(request.getID(), response.getRequestID());
        return response.getBusinessData();
    }

    @Test
    public void buildersReachTheServiceAndAnswerTheListener() throws Exception {
        JSONObject plain = send(RequestBuilder.api_2_5(7, RequestBuilder.SCENE_NONE, listener));
        assertEquals("7", plain.getJSONObject("params").getString("personid"));
        assertFalse(plain.getJSONObject("params").has("scene_id"));

        byte[] image = new byte[1234];
        JSONObject payload = send(RequestBuilder.api_3_1(1, image, listener));
        assertEquals("1", payload.getJSONObject("params").getString("flag"));
        assertEquals(1234, payload.getInt("bytes"));

        JSONObject multipart = send(RequestBuilder.api_2_17(3, 2, new ByteArrayInputStream(new byte[10]),
                new ByteArrayInputStream(new byte[20]), 4, "cb", listener, null));
        JSONObject params = multipart.getJSONObject("params");
        assertEquals("3", params.getString("orient"));
        assertEquals("cb", params.getString("call_back"));
        assertEquals("image_1:10", params.getString("image_1"));
        assertEquals("image_2:20", params.getString("image_2"));
    }

    @Test
    public void networkErrorReachesTheSameListener() throws Exception {
        String url = System.getProperty("torrenex.url");
        service.stop(0);
        System.setProperty("torrenex.url", "http://localhost:1");
        try {
            sdk.sendRequest(RequestBuilder.api_2_11("name", listener));
            while (response == null) {
                Frames.awaitMainLooper();
            }
        } finally {
            System.setProperty("torrenex.url", url);
            service = TorrenexService.start();
        }
        assertTrue(response.isError());
        assertFalse(response.isSuccess());
    }

    @Test
    public void responseParsing() {
        VolleyRequest request = new VolleyRequest(5, null);
        request.setSequence(1);
        VolleyResponse ok = new VolleyResponse("{\"isSuccess\":true,\"retval\":{\"a\":1},\"time\":\"t\"}", request);
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getBusinessData().optInt("a"));
        assertEquals("t", ok.getBusinessTime());
        assertNull(new VolleyResponse("{\"isSuccess\":true,\"retval\":[1]}", request).getBusinessData());

        VolleyResponse refused = new VolleyResponse("{\"isSuccess\":false,\"errorCode\":42,\"message\":\"no\"}", request);
        assertFalse(refused.isSuccess());
        assertEquals(42, refused.getBusinessCode());
        assertEquals("no", refused.getBusinessMessage());

        VolleyResponse partial = new VolleyResponse("{\"isSuccess\":false}", request);
        assertTrue(partial.isEmpty());
        assertFalse(partial.isSuccess());
        assertEquals(500, partial.getBusinessCode());
        assertTrue(new VolleyResponse("<html>", request).isEmpty());
    }
}
