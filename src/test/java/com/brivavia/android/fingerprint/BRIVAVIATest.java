/*
 * Tests a fingerprint singleton under Robolectric against a local DeviceCheckService that each
 * test starts and stops. The fetch helper requests a fingerprint and then pumps the main looper
 * until the callback fills data or failure, so every assertion reads those two fields afterwards.
 * Results are checked in three places: the callback's FingerPrintData, a '#'-separated record
 * under key FINGERPRINT in the FINGERPRINT preferences, and the next alarm in the shadow
 * AlarmManager, which schedules the refresh. Stopping the service partway through a test separates
 * answers served from the stored record from answers that need the network.
 */
package com.brivavia.android.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brivavia.android.controller.FingerprintUpdateReceiver;
import com.brivavia.android.entity.FingerprintException;
import com.brivavia.android.function.FingerPrintData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.DeviceCheckService;

@RunWith(RobolectricTestRunner.class)
public class BRIVAVIATest {

    private static final String PARTNER = "YOUR_BRIVAVIA_APP_ID";

    private final Application context = RuntimeEnvironment.getApplication();
    private DeviceCheckService service;
    private FingerPrintData data;
    private FingerprintException failure;

    /**
     * The callback only records its argument. fetch clears both fields first, so a result left
     * over from an earlier call cannot end the wait.
     */
    private final FingerCallBack callBack = new FingerCallBack() {
        @Override
        public void onSuccess(FingerPrintData fingerPrintData) {
            data = fingerPrintData;
        }

        @Override
        public void onFailed(FingerprintException e) {
            failure = e;
        }
    };

    @Before
    public void setUp() throws Exception {
        service = new DeviceCheckService();
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void fetch(String partner) throws InterruptedException {
        data = null;
        failure = null;
        BRIVAVIA.getInstance().getFingerPrint(context, callBack, partner);
        // Waits at most 10 seconds. On timeout the loop just ends, and the caller's assertions
        // then fail on the null fields.
        long end = System.currentTimeMillis() + 10000;
        while (data == null && failure == null && System.currentTimeMillis() < end) {
            // Idling delivers whatever the fingerprint code posted to the main thread, including
            // the callback. The sleep gives background work time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("FINGERPRINT", 0);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns null when no alarm is pending, which is what the free test checks for.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void firstCallFetchesStoresAndArmsTheUpdate() throws Exception {
        // Taken before the request. A trigger time at least 3600000 later than this shows that the
        // alarm delay matches the record's middle field.
        long before = System.currentTimeMillis();
        fetch(PARTNER);
        assertNull(failure);
        assertEquals(32, data.getFingerPrint().length());
        assertNotNull(data.getTraceId());
        // The record holds the fingerprint, the delay and the trace id in that order, joined by
        // '#'.
        String[] record = store().getString("FINGERPRINT", "").split("#");
        assertEquals(data.getFingerPrint(), record[0]);
        assertEquals("3600000", record[1]);
        assertEquals(data.getTraceId(), record[2]);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertTrue(alarm.triggerAtTime >= before + 3600000);
    }

    @Test
    public void storedRecordAnswersUntilTampered() throws Exception {
        fetch(PARTNER);
        String deviceId = data.getFingerPrint();
        String traceId = data.getTraceId();
        // Kept so the tampering step below can rewrite just its delay field.
        String record = store().getString("FINGERPRINT", "");
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm().operation);

        // With the service down, the same trace id can only come from the stored record. The
        // non-null alarm shows that this path arms the update again after the earlier cancel.
        service.stop();
        fetch(PARTNER);
        assertEquals(traceId, data.getTraceId());
        assertNotNull(alarm());

        service.start();
        // Changing the delay field makes the next fetch go to the service, which keeps the device
        // fingerprint but returns a new trace id.
        store().edit().putString("FINGERPRINT", record.replace("#3600000#", "#7200000#")).commit();
        fetch(PARTNER);
        assertEquals(deviceId, data.getFingerPrint());
        assertNotEquals(traceId, data.getTraceId());
    }

    @Test
    public void updateBroadcastFetchesAgain() throws Exception {
        fetch(PARTNER);
        String traceId = data.getTraceId();
        // A broadcast whose TAG extra is "OTHER" must be ignored, so the shared FingerPrintData
        // keeps its trace id.
        new FingerprintUpdateReceiver().onReceive(context, new Intent().putExtra("TAG", "OTHER"));
        assertEquals(traceId, FingerPrintData.getInstance().getTraceId());

        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // Firing the scheduled alarm's PendingIntent runs the update. Its effect shows only as a
        // changed trace id on the shared instance, so this test uses its own wait loop instead of
        // fetch.
        alarm.operation.send();
        long end = System.currentTimeMillis() + 10000;
        while (traceId.equals(FingerPrintData.getInstance().getTraceId()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotEquals(traceId, FingerPrintData.getInstance().getTraceId());
    }

    @Test
    public void mistakesReachOnFailed() throws Exception {
        // An empty partner code fails before any request is made.
        fetch("");
        assertEquals("Load Partner Code Error", failure.getMessage());

        // A wrong UD_SIGNATURE metadata value makes the response check fail, and nothing is
        // written to the preferences.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("UD_SIGNATURE", "wrong");
        fetch(PARTNER);
        assertEquals("Response Signature Validate Error", failure.getMessage());
        assertEquals("", store().getString("FINGERPRINT", ""));

        // With no UD_SIGNATURE entry at all, the failure comes earlier, while the network
        // properties are read.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.remove("UD_SIGNATURE");
        fetch(PARTNER);
        assertEquals("Load Network Properties Error", failure.getMessage());

        // Restores a valid signature, so that stopping the service leaves the connection as the
        // only failure. This failure reports through getErrorMsg, not getMessage.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("UD_SIGNATURE", "YOUR_UD_SIGNATURE");
        service.stop();
        fetch(PARTNER);
        assertEquals("Network Error", failure.getErrorMsg());
        service.start();
    }

    @Test
    public void freeCancelsTheUpdate() throws Exception {
        fetch(PARTNER);
        assertNotNull(alarm());
        // free must cancel the pending update alarm.
        BRIVAVIA.getInstance().free();
        assertNull(alarm());
    }
}
