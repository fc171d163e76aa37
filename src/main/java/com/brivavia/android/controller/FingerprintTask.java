/*
 * Sends one device-feature request to the fingerprint service and turns the reply into the shared
 * fingerprint state. The caller builds a task, which makes its own Volley queue and hands the
 * application context to the update manager, then calls execute once with a signed request. On a
 * valid reply the fingerprint and trace id go into FingerPrintData, the callback hears success,
 * the reply is persisted and an alarm is set for the next refresh. Every failure path reports
 * through the callback when one was given.
 */
package com.brivavia.android.controller;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brivavia.android.entity.FingerprintException;
import com.brivavia.android.entity.UDRequest;
import com.brivavia.android.entity.UDResponse;
import com.brivavia.android.fingerprint.FingerCallBack;
import com.brivavia.android.function.FingerPrintData;
import com.brivavia.android.store.FingerprintStore;
import com.brivavia.android.tool.BSConstant;
import com.brivavia.android.tool.BSLog;
import com.brivavia.android.tool.FingerprintTool;
import com.brivavia.android.tool.FingerprintValidate;
import com.garvetor.SuperReal.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FingerprintTask {
    /**
     * Created per task, so stopping it in the listeners ends only this task's queue.
     */
    private RequestQueue requestQueue;
    /**
     * Null when built by the one-argument constructor; every use checks for null, so results are
     * then only stored and scheduled.
     */
    private FingerCallBack callBack;
    /**
     * Kept for persisting the reply; the update manager gets the application context instead.
     */
    private Context context;

    /**
     * @param context       The Context for Volley RequestQueue Init
     */
    public FingerprintTask(Context context) {
        this.context=context;
        requestQueue = Volley.newRequestQueue(context);
        // The update manager needs a context before the success path can schedule an alarm, and
        // the application context keeps the singleton from holding a shorter-lived context.
        FingerprintUpdateManager.getInstance().setContext(context.getApplicationContext());
    }

    /**
     *
     * @param callBack      SDK Callback
     * @param context       The Context for Volley RequestQueue Init
     */
    public FingerprintTask(final FingerCallBack callBack, Context context) {
        this(context);
        this.callBack = callBack;
    }

    public void execute(UDRequest udRequest) {
        DebugLog.logError("udRequest"+UDRequest.toJson(udRequest).toString());
        // BSConstant.URL is set by BRIVAVIA.getFingerPrint; if it was never set, fail before any
        // request is queued.
        if (BSConstant.URL == null || BSConstant.URL.equals("")) {
            BSLog.e("URL is null or empty, generate failed");

            if (callBack != null) {
                callBack.onFailed(new FingerprintException("URL from network.properties Illegal"));
            }

            return;
        }
        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, BSConstant.URL, UDRequest.toJson(udRequest),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // One request per queue, so stopping here halts the queue's threads once
                        // the reply has arrived.
                        requestQueue.stop();
                        DebugLog.logError("udResponse:"+response.toString());
                        UDResponse udResponse = FingerprintTool.jsonToUDResponse(response);

                        if (FingerprintValidate.validateSignature()) {
                            // A reply counts only with a device id and an expiration other than
                            // -1; any missing part falls to the generic failure below.
                            if (udResponse != null && udResponse.getDeviceId() != null && udResponse.getExpiration() != -1L) {
                                FingerPrintData.getInstance().setFingerPrint(udResponse.getDeviceId());
                                FingerPrintData.getInstance().setTraceId(udResponse.getTraceId());

                                if (callBack != null) {
                                    // The callback sees the new values before the reply is stored
                                    // and the refresh is scheduled.
                                    callBack.onSuccess(FingerPrintData.getInstance());
                                }

                                FingerprintStore.store(context, udResponse);

                                if (FingerprintUpdateManager.getInstance() != null) {
                                    BSLog.d("--- call manager ---");
                                    // The expiration is used as a delay in milliseconds from now
                                    // for the next refresh alarm.
                                    FingerprintUpdateManager.getInstance().setExpTime(udResponse.getExpiration());
                                    FingerprintUpdateManager.getInstance().sendNextUpdateBroadcast();
                                    BSLog.d("--- call done manager ---");
                                } else {
                                    BSLog.w("--- AlarmManager is null ---");
                                }
                            }
                            else {
                                if (callBack != null) {
                                    callBack.onFailed(new FingerprintException("fingerprint generate failed"));
                                }
                            }
                        } else {
                            BSLog.w("Response Signature Validate Error");

                            if (callBack != null) {
                                callBack.onFailed(new FingerprintException("Validate Error", "Response Signature Validate Error"));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The queue is stopped on failure too, so neither outcome leaves it
                        // running; no refresh alarm is set on this path.
                        requestQueue.stop();
                        if (callBack != null) {
                            callBack.onFailed(new FingerprintException("Network Error", error.getMessage()));
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the JSON content type as a request header alongside the JSON body.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        requestQueue.add(jsonRequest);
    }
}
