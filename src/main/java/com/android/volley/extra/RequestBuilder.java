/*
 * Static factories that turn one API call's arguments into a ready POST request. Each creates a
 * VolleyRequest (or, for api_2_17, a MultipartRequest) tagged with a request ID constant, adds
 * string parameters including a timestamp in seconds, and image calls also attach a byte payload
 * and content type. Once a payload is set, VolleyRequest.getUrl moves the parameters into the URL
 * query and the bytes become the body; without one, the parameters travel in the POST form body.
 * The caller enqueues the returned request on a queue from VolleyBuilder and reads the outcome
 * through the listener as a VolleyResponse.
 */
package com.android.volley.extra;

import com.android.volley.Response;
import com.android.volley.extra.multipart.MultipartRequest;
import com.android.volley.extra.multipart.MultipartRequestParams;
import com.torrenex.sdk.util.Utils;

import java.io.InputStream;

public class RequestBuilder {

    /**
     * Scene value meaning "no scene": factories that take a scene ID leave the scene_id parameter
     * out entirely when given this value.
     */
    public static final int SCENE_NONE = 0;

    public static final int SCENE_CURRENT_2_SFZ = 1;

    public static final int SCENE_CURRENT_2_GA = 2;

    public static final int SCENE_SFZ_2_GA = 3;

    /**
     * permission
     */
    public static final int PERMISSION = 1;

    /**
     * living detect
     */
    public static final int LIVING = 2;

    /**
     * Each ID becomes the request tag and comes back from VolleyResponse.getRequestID, so IDs must
     * stay distinct from each other and from PERMISSION and LIVING; 2_1 maps to 21 while 2_10 maps
     * to 210, so those two do not clash.
     */
    public static final int REQUESTID_2_1 = 21;
    public static final int REQUESTID_2_2 = 22;
    public static final int REQUESTID_2_3 = 23;
    public static final int REQUESTID_2_4 = 24;
    public static final int REQUESTID_2_5 = 25;
    public static final int REQUESTID_2_9 = 29;
    public static final int REQUESTID_2_10 = 210;
    public static final int REQUESTID_2_11 = 211;
    public static final int REQUESTID_2_12 = 212;
    public static final int REQUESTID_2_13 = 213;
    public static final int REQUESTID_2_17 = 217;
    public static final int REQUESTID_2_19 = 219;
    public static final int REQUESTID_3_1 = 31;

    /**
     * Values passed to setContentType; CONTENT_STREAM also decides whether api_2_9 and api_2_10
     * send the orient parameter.
     */
    public static final String CONTENT_JPG = "image/jpeg";
    public static final String CONTENT_PNG = "image/png";
    public static final String CONTENT_STREAM = "application/octet-stream";

    /**
     * Unix time in whole seconds, computed when the request is built rather than when it is sent;
     * for example 1234567890123 ms becomes "1234567890".
     */
    private static String getTimestamp() {
        long ts = System.currentTimeMillis() / 1000;
        return Long.toString(ts);
    }

    public static VolleyRequest permission(final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(PERMISSION, l);
        ret.addParam("timestamp", getTimestamp());
        ret.addParam("api_id", "17");
        return ret;
    }

    public static VolleyRequest living(Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(LIVING, l);
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    /**
     * Integer arguments are converted with String.valueOf, so zero or negative IDs are still sent
     * as text.
     */
    public static VolleyRequest api_2_1(final int groupID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_1, l);
        ret.addParam("groupid", String.valueOf(groupID));
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    public static VolleyRequest api_2_2(final int personID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_2, l);
        ret.addParam("personid", String.valueOf(personID));
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    public static VolleyRequest api_2_3(final int personID, final int dir,
            final byte[] image,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_3, l);
        ret.addParam("personid", String.valueOf(personID));
        ret.addParam("dir", String.valueOf(dir));
        ret.addParam("timestamp", getTimestamp());
        // Setting the payload makes getUrl put personid, dir and timestamp into the query string,
        // with the JPEG bytes as the body.
        ret.setPayload(image);
        ret.setContentType(CONTENT_JPG);
        return ret;
    }

    public static VolleyRequest api_2_4(final int personID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_4, l);
        ret.addParam("personid", String.valueOf(personID));
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    public static VolleyRequest api_2_5(final int personID,
            final int sceneID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_5, l);
        ret.addParam("personid", String.valueOf(personID));
        ret.addParam("timestamp", getTimestamp());
        // Only a real scene is sent; SCENE_NONE (0) omits the key instead of sending "0".
        if (sceneID != SCENE_NONE) {
            ret.addParam("scene_id", String.valueOf(sceneID));
        }
        return ret;
    }

    public static VolleyRequest api_2_9(final String contentType, final byte[] image,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_9, l);
        ret.addParam("timestamp", getTimestamp());
        // orient is added for every type except CONTENT_STREAM, including a null contentType,
        // because equals on the constant returns false for null; a null type also leaves the body
        // type to the Request default.
        if (!CONTENT_STREAM.equals(contentType)) {
            ret.addParam("orient", "3");
        }
        ret.setContentType(contentType);
        ret.setPayload(image);
        return ret;
    }

    public static VolleyRequest api_2_10(final int sceneId, final String contentType, final byte[] image,
            final int targetID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_10, l);
        ret.addParam("targetid", String.valueOf(targetID));
        ret.addParam("timestamp", getTimestamp());
        if (sceneId != SCENE_NONE) {
            ret.addParam("scene_id", Utils.int2String(sceneId));
        }
        if (!CONTENT_STREAM.equals(contentType)) {
            ret.addParam("orient", "3");
        }
        ret.setContentType(contentType);
        ret.setPayload(image);
        return ret;
    }

    /**
     * addParam drops null or empty values, so a null or empty name yields a request that carries
     * only the timestamp.
     */
    public static VolleyRequest api_2_11(String name,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_11, l);
        ret.addParam("name", name);
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    public static VolleyRequest api_2_12(int groupID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_12, l);
        ret.addParam("groupid", String.valueOf(groupID));
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    public static VolleyRequest api_2_13(final String contentType,
            final byte[] image,
            final int groupID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_13, l);
        ret.addParam("groupid", String.valueOf(groupID));
        ret.addParam("timestamp", getTimestamp());
        // contentType is passed through as given, and unlike api_2_9 no orient parameter is added.
        ret.setContentType(contentType);
        ret.setPayload(image);
        return ret;
    }

    public static VolleyRequest api_2_17(int orient,
            int sceneId,
            final InputStream ifs1, final InputStream ifs2,
            final int grid,
            final String callback,
            final Response.Listener<VolleyResponse> l,
            final Response.ErrorListener e) {
        // MultipartRequest sends the two streams as named file parts image_1 and image_2, both
        // labelled JPEG, next to the string parameters.
        MultipartRequest ret = new MultipartRequest(REQUESTID_2_17, l);

        ret.addParam("orient", Utils.int2String(orient));
        if (sceneId != SCENE_NONE) {
            ret.addParam("scene_id", Utils.int2String(sceneId));
        }
        ret.addParam("grid", Utils.int2String(grid));
        ret.addParam("call_back", callback);
        ret.addParam("timestamp", getTimestamp());

        ret.addFile("image_1", new MultipartRequestParams.FileWrapper(ifs1, "image_1", CONTENT_JPG));
        ret.addFile("image_2", new MultipartRequestParams.FileWrapper(ifs2, "image_2", CONTENT_JPG));

        return ret;
    }

    public static VolleyRequest api_2_19(final int faceID,
            final Response.Listener<VolleyResponse> l) {
        VolleyRequest ret = new VolleyRequest(REQUESTID_2_19, l);
        ret.addParam("faceid", String.valueOf(faceID));
        ret.addParam("timestamp", getTimestamp());
        return ret;
    }

    public static VolleyRequest api_3_1(final int flag, final byte[] image,
            final Response.Listener<VolleyResponse> l) {
        // Same shape as api_2_3: with the JPEG payload set, flag and timestamp end up in the query
        // string.
        VolleyRequest req = new VolleyRequest(REQUESTID_3_1, l);
        req.addParam("flag", Utils.int2String(flag));
        req.addParam("timestamp", getTimestamp());
        req.setContentType(CONTENT_JPG);
        req.setPayload(image);
        return req;
    }
}
