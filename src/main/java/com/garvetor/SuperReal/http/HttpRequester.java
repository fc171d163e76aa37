/*
 * Sends authentication service requests as HTTPS POSTs and turns the replies into BaseResponse
 * objects. Each service method passes a code and a method flag to callService. callService has
 * DeviceInfo build a RequestData, and sendRequest signs it with RequestSigner and posts it.
 * readResponse then hands a 200 reply to parseResponse, which decrypts a "payload" field with that
 * request's key, IV and salt. uploadPhoto posts a multipart form to the "photoup" URL and reads
 * the reply without request data, so nothing is decrypted. Both posting paths first install a
 * TlsSocketFactory over a default TLS context as the default for new HTTPS connections.
 */
package com.garvetor.SuperReal.http;

import android.content.Context;

import com.garvetor.SuperReal.crypto.RequestSigner;
import com.garvetor.SuperReal.crypto.SignedAesCipher;
import com.garvetor.SuperReal.module.BaseResponse;
import com.garvetor.SuperReal.util.AuthUrl;
import com.garvetor.SuperReal.util.DebugLog;
import com.garvetor.SuperReal.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类功能描述:HTTP连接,发送(签名后的)请求并解密返回数据
 */

public enum HttpRequester {
    INSTANCE;
    /**
     * Applied separately to connecting and to each read, so 150000 ms means 150 seconds per wait,
     * not per request.
     */
    private final int timeoutMillis = 150000;

    //////////////////////////////////////////////////////////////////
    //上传图片
    //////////////////////////////////////////////////////////////////
    public BaseResponse uploadPhoto(byte[] imgBuf, Map<String, String> args) {
        // The random boundary must match the Content-Type header and every part delimiter, and its
        // randomness makes it unlikely to appear inside the image bytes.
        String BOUNDARY = UUID.randomUUID().toString();
        URL url = null;
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        BaseResponse res = null;
        try {
            url = new URL(AuthUrl.buildUrl("photoup"));
            DebugLog.logError("url:" + url);
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sslcontext
                .getSocketFactory()));
            conn = (HttpURLConnection)url.openConnection();
            // Chunked mode with 64 KiB chunks streams the body without declaring its total length
            // first.
            conn.setChunkedStreamingMode(64 * 1024);
            conn.setReadTimeout(timeoutMillis);
            conn.setConnectTimeout(timeoutMillis);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            // 请求的参数转换为byte数组
            StringBuilder params = new StringBuilder();
            // Each entry becomes one text part: a boundary line, a Content-Disposition naming the
            // field, two part headers, a blank line, then the value. An empty map sends no text
            // parts. A null map throws NullPointerException, which no catch block here handles.
            for (Map.Entry<String, String> entry : args.entrySet()) {
                // 表单参数
                params.append("--").append(BOUNDARY).append("\r\n");
                params.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                    .append("\"").append("\r\n");
                params.append("Content-Type: text/plain; charset=").append("utf-8").append("\r\n");
                params.append("Content-Transfer-Encoding: 8bit").append("\r\n");
                params.append("\r\n").append(entry.getValue()).append("\r\n");
            }
            // 得到请求的输出流对象
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The text parts are written before the file part, so they come first in the body.
            dos.write(params.toString().getBytes());

            outputStream = conn.getOutputStream();
            DataOutputStream photoOut = new DataOutputStream(outputStream);

            // The file part always uses the field name and filename buf_photo and is typed as
            // octet-stream.
            StringBuilder photoPart = new StringBuilder();
            photoPart.append("--").append(BOUNDARY).append("\r\n");
            photoPart.append("Content-Disposition: form-data; name=\"").append(
                "buf_photo").append("\"; filename=\"").append("buf_photo").append("\"").append(
                "\r\n");
            photoPart.append("Content-Type: application/octet-stream; charset=").append(
                "utf-8").append("\r\n");
            photoPart.append("\r\n");
            photoOut.write(photoPart.toString().getBytes());
            // The raw image bytes follow the blank line that ends the part headers, and a null
            // imgBuf throws NullPointerException here.
            photoOut.write(imgBuf, 0, imgBuf.length);
            photoOut.write("\r\n".getBytes());
            // The boundary followed by a trailing "--" closes the multipart body, and nothing may
            // be written after it.
            photoOut.write(("--" + BOUNDARY + "--\r\n").getBytes());
            photoOut.flush();
            // Closing ends the chunked body, which must happen before the response is read.
            photoOut.close();

            // Passing null request data makes parseResponse wrap the raw reply text without
            // looking for a payload.
            res = readResponse(conn, null);

        } catch (IOException e) {
            DebugLog.logError("error : " + e.getMessage());
            String message = e.getMessage();
            // Every IOException gets the CONNECT_TIMEOUT response, and only a timeout replaces the
            // exception text with the fixed timeout message.
            if (e instanceof SocketTimeoutException) {
                message = BaseResponse.ERROR_SOCKET_TIMEOUT_EXCEPTION;
            }
            res = BaseResponse.createResponse(BaseResponse.CONNECT_TIMEOUT, message);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A failure to set up the TLS context becomes an error response built from this
            // template and the exception message.
            res = BaseResponse.createResponse("{'ret_code':'700002','ret_msg':'%s'}", e.getMessage());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            res = BaseResponse.createResponse("{'ret_code':'700002','ret_msg':'%s'}", e.getMessage());
        } finally {
            // Disconnecting in finally covers success and any caught error after the connection
            // was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return res;
    }

    private BaseResponse readResponse(HttpURLConnection connection, RequestData data)
        throws IOException {
        BaseResponse objResponse = null;
        // getResponseCode blocks until the status line arrives.
        int resultCode = connection.getResponseCode();
        // Only status 200 is parsed. Any other code, including other 2xx codes, yields a
        // BaseResponse built from an empty string, and only the log records the status.
        if (resultCode == 200) {
            objResponse = parseResponse(connection.getInputStream(), data);
        } else {
            objResponse = new BaseResponse("");
            DebugLog.logError("http_code : " + resultCode + " -- "
                + connection.getResponseMessage());
        }
        return objResponse;
    }

    /**
     * When isSign is true, the body is replaced by RequestSigner's output. If signing throws, the
     * request is not sent and the failure reaches the caller as an IOException.
     */
    public BaseResponse sendRequest(RequestData param, boolean isSign) throws IOException {
        String jsonString = param.body;
        DebugLog.logError("reqBody:" + jsonString);
        if (isSign) {
            try {
                // The signer receives the whole RequestData, and its return value, not param.body,
                // is what gets posted.
                jsonString = RequestSigner.sign(param);
            } catch (Exception e) {
                e.printStackTrace();
                // In callService, a signing failure wrapped here ends up as the same
                // CONNECT_TIMEOUT response as a network failure.
                throw new IOException(e);
            }
            DebugLog.logError("signedBody:" + jsonString);
        }
        DebugLog.logError("url:" + param.url);

        // A malformed URL throws MalformedURLException, itself an IOException, before any
        // connection is made.
        URL url = new URL(param.url);
        BaseResponse objResponse = null;
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sslcontext
                .getSocketFactory()));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(timeoutMillis);
            conn.setConnectTimeout(timeoutMillis);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            byte[] bodyBytes = jsonString.getBytes();
            // Fixed-length mode needs the exact byte count, so the length is taken from the same
            // array that is written next.
            conn.setFixedLengthStreamingMode(bodyBytes.length);
            OutputStream out = conn.getOutputStream();

            out.write(bodyBytes);
            out.close();
            // param is passed on so parseResponse can decrypt a payload with its key, IV and salt
            // bytes.
            objResponse = readResponse(conn, param);
            conn.disconnect();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            objResponse = BaseResponse.createResponse("{'ret_code':'700002','ret_msg':'%s'}", e.getMessage());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            objResponse = BaseResponse.createResponse("{'ret_code':'700002','ret_msg':'%s'}", e.getMessage());
        }

        return objResponse;
    }

    /**
     * Always signs, so every callService request goes out signed.
     */
    public BaseResponse sendRequest(RequestData param) throws IOException {
        return sendRequest(param, true);
    }

    /**
     * 读取返回数据, 有payload时解密
     * 
     * @param streamIn 返回数据流
     * @param data 请求数据, 为null时不解密
     * @return 返回结果
     */
    public BaseResponse parseResponse(InputStream streamIn, RequestData data) {
        // The whole reply is read into memory in 1024-byte chunks. If a read fails, the error is
        // only printed, and the bytes gathered so far are still parsed below.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] bytesTemp = new byte[1024];
        int length = 0;
        try {
            while ((length = streamIn.read(bytesTemp)) != -1) {
                outStream.write(bytesTemp, 0, length);
            }
            streamIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BaseResponse ret = null;

        String resultData = new String(outStream.toByteArray());
        DebugLog.logError("resultData:" + resultData);
        // With no request data the reply text is used unchanged, which is the path uploadPhoto
        // takes.
        if (data == null) {
            ret = new BaseResponse(resultData);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(resultData);
                // Only a JSON object with a payload field is decrypted. A JSON reply without one
                // passes through unchanged, and text that is not a JSON object becomes an empty
                // string.
                if (jsonObject.has("payload")) {
                    String payload = jsonObject.optString("payload");
                    // The decrypted text replaces the whole reply. For example, a reply of the
                    // form {"payload":"..."} becomes whatever text verifyAndDecrypt returns, and
                    // any other outer fields are dropped.
                    String decryptData = SignedAesCipher.verifyAndDecrypt(payload, data.keyBytes, data.ivBytes, data.saltBytes);
                    DebugLog.logError("decryptData:" + decryptData);
                    resultData = decryptData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                resultData = "";
            }
            ret = new BaseResponse(resultData);
        }
        return ret;
    }

    /**
     * Shared path for every service method below. It builds the request for codeNum and methodFlag
     * and sends it signed. IOException (timeouts and signing failures included) and JSONException
     * from request building come back as error responses instead of reaching the caller.
     */
    private BaseResponse callService(Context context, String jsonString, String codeNum,
        String methodFlag) {
        BaseResponse objResponse = null;
        try {
            RequestData param = DeviceInfo.INSTANCE.buildRequest(context, jsonString, codeNum,
                methodFlag);
            objResponse = HttpRequester.INSTANCE.sendRequest(param);
        } catch (IOException e) {
            DebugLog.logError("error : " + e.getMessage());
            String message = e.getMessage();
            if (e instanceof SocketTimeoutException) {
                message = BaseResponse.ERROR_SOCKET_TIMEOUT_EXCEPTION;
            }
            objResponse = BaseResponse.createResponse(BaseResponse.CONNECT_TIMEOUT, message);
        } catch (JSONException e) {
            DebugLog.logError("error : " + e.getMessage());
            objResponse = BaseResponse.createResponse(BaseResponse.PARAM_INVALID, e.getMessage());
        }
        return objResponse;
    }

    public BaseResponse bankCardInfoOcr(Context context, String jsonString) {

        // Each method from here on only fixes a service code and method flag; this one sends code
        // 3006 with flag bankcardinfoOcr.
        return callService(context, jsonString, "3006",
            "bankcardinfoOcr");
    }

    public BaseResponse idCardInfoPre(Context context, String jsonString) {
        return callService(context, jsonString, "1009",
            "idcardinfopre");

    }

    public BaseResponse idCardInfoOcr(Context context, String jsonString) {
        return callService(context, jsonString, "1010",
            "idcardinfoOcr");
    }

    public BaseResponse superRealAuth(Context context, String jsonString) {
        return callService(context, jsonString, "1008",
            "superrealauth");

    }

    public BaseResponse simpleSuperRealAuth(Context context, String jsonString) {
        return callService(context, jsonString, "1012",
            "simplesuperrealauth");

    }

    public BaseResponse identityAuthQuery(Context context, String jsonString) {
        return callService(context, jsonString, "1016",
            "identityauthquery");
    }

    public BaseResponse videoFaceAuth(Context context, String jsonString) {
        return callService(context, jsonString, "1023",
            "video_faceauth");

    }

    public BaseResponse videoUpload(Context context, String jsonString) {
        // Goes through callService like the others, so the video data must already be inside
        // jsonString; the multipart upload path is not used.
        return callService(context, jsonString, "1024", "video_upload");

    }

    public BaseResponse sectionalChargeSimpleAuth(Context context, String jsonString) {
        // Shares code 1012 with simpleSuperRealAuth and differs from it only in the method flag.
        return callService(context, jsonString, "1012",
            "sectionalchargesimpleauth");
    }

    public BaseResponse livingFaceAuth(Context context, String jsonString) {
        return callService(context, jsonString, "1011",
            "livingfaceauth");

    }

    public BaseResponse simpleFaceCompare(Context context, String jsonString) {
        return callService(context, jsonString, "1018",
            "simplefacecompare");

    }

    public BaseResponse simpleSuperAuthPhoto(Context context, String jsonString) {
        return callService(context, jsonString, "1013",
            "simplesuperauthphoto");

    }

    public BaseResponse identityAuthSdk(Context context, String jsonString) {
        return callService(context, jsonString, "1022",
            "identityauthsdk");

    }

    public BaseResponse idCardSingleOcr(Context context, String jsonString) {
        return callService(context, jsonString, "1021",
            "idcardsingleocr");

    }
}
