/*
 * Calls the webview plugin's openGarvetorSDK with JSON arguments and checks what it does, using a
 * stub merchant service that either hands out an auth key or refuses. On success, the plugin
 * records the user's details at the merchant and starts SuperActivity in auth mode; backing out of
 * that activity prints the callback, with its id, status and JSON result, to standard output. On
 * refusal, or when arguments are missing, nothing is started, and the refusal also shows a toast.
 */
package io.dcloud.woxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.ui.SuperActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import io.dcloud.common.DHInterface.IWebview;
import stubs.MerchantService;

@RunWith(RobolectricTestRunner.class)
public class OpenGarvetorSdkTest {

    private MerchantService merchant;
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * IWebview is given as a lambda whose one method returns the page activity, which acts as the
     * host for the plugin.
     */
    private final IWebview webview = () -> page;

    @Before
    public void setUp() {
        // The result listener is static, so it is cleared before each test to keep an earlier
        // test's listener from getting results.
        SuperBuilder.mResultListener = null;
    }

    @After
    public void tearDown() {
        merchant.stop();
    }

    /**
     * The plugin works asynchronously, so the helper runs the main looper every 10 ms for up to 10
     * s, until an activity starts or a toast appears, and returns the started intent or null.
     */
    private Intent open(String data) throws Exception {
        new PGPluginTest().openGarvetorSDK(webview, new JSONArray(data));
        long end = System.currentTimeMillis() + 10000;
        Intent started;
        while ((started = shadowOf(page).getNextStartedActivity()) == null && ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return started;
    }

    @Test
    public void startsFaceAuthAndHandsTheResultToThePage() throws Exception {
        merchant = new MerchantService("YOUR_PARTNER_NO");
        merchant.start();
        // The arguments are the callback id, then a list of mode, name, ID number and user id.
        Intent intent = open("[\"cb-7\", [\"auth\", \"张三\", \"11010519491231002X\", \"user-1\"]]");
        assertEquals(SuperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("auth", intent.getStringExtra("mode"));
        // A 32-character auth key has been received from the merchant stub by the time the
        // activity starts.
        assertEquals(32, SuperBuilder.AUTH_KEY.length());
        // The merchant record arrives on the stub server's thread, so the test polls for up to
        // about 10 s before reading the first one.
        for (int i = 0; i < 1000 && merchant.records.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Map<String, String> record = merchant.records.get(0);
        assertEquals("张三", record.get("idName"));
        assertEquals("11010519491231002X", record.get("idNo"));
        assertEquals("user-1", record.get("userid"));

        ActivityController<SuperActivity> sdk = Robolectric.buildActivity(SuperActivity.class, intent).setup();
        // The plugin's callback is printed to standard output, so output is captured in UTF-8
        // while the activity closes and is restored in finally, even if closing throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Backing out of SuperActivity ends the flow with ret_code 777777, delivered through
            // callback cb-7 with status 1.
            sdk.get().onBackPressed();
            sdk.pause().stop().destroy();
        } finally {
            System.setOut(console);
        }
        String callback = printed.toString("UTF-8");
        assertTrue(callback, callback.contains("execCallback cb-7 status=1"));
        assertTrue(callback, callback.contains("\"ret_code\":\"777777\""));
    }

    @Test
    public void refusedPartnerStartsNothing() throws Exception {
        merchant = new MerchantService();
        merchant.start();
        // A call with only a callback id starts nothing and shows no toast.
        assertNull(open("[\"cb-8\"]"));
        assertNull(ShadowToast.getLatestToast());
        // The default stub refuses to give an auth key, so the plugin shows the failure toast,
        // starts nothing and leaves no record.
        assertNull(open("[\"cb-8\", [\"auth\", \"张三\", \"11010519491231002X\", \"user-1\"]]"));
        assertEquals("AUTH_KEY 获取失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(merchant.records.isEmpty());
    }
}
