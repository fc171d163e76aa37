package io.dcloud.woxin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.ui.SuperActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.widget.TextView;

import io.dcloud.common.DHInterface.IWebview;
import stubs.DeviceCheckService;
import stubs.MerchantService;

/**
 * The start: the hybrid-app host's part and no more. A page's activity calls the plug-in as a page
 * would, with the merchant back end and fingerprint stand-ins running; it prints what the host sees.
 * Run with: mvn -B -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void openGarvetorSdkFromAPage() throws Exception {
        MerchantService merchant = new MerchantService("YOUR_PARTNER_NO");
        DeviceCheckService deviceCheck = new DeviceCheckService();
        merchant.start();
        deviceCheck.start();
        try {
            Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            IWebview webview = () -> page;
            String call = "[\"cb-1\", [\"auth\", \"张三\", \"11010519491231002X\", \"user-1\"]]";
            System.out.println("page calls openGarvetorSDK " + call);
            new PGPluginTest().openGarvetorSDK(webview, new JSONArray(call));

            Intent started = null;
            for (int i = 0; i < 1000 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                started = shadowOf(page).getNextStartedActivity();
            }
            if (started == null) {
                System.out.println("no auth key: the SDK was not started");
                return;
            }
            System.out.println("auth key fetched: " + SuperBuilder.AUTH_KEY);
            for (int i = 0; i < 1000 && merchant.records.isEmpty(); i++) {
                Thread.sleep(10);
            }
            System.out.println("user recorded at the merchant: " + merchant.records);

            ActivityController<SuperActivity> sdk = Robolectric.buildActivity(SuperActivity.class, started).setup();
            shadowOf(Looper.getMainLooper()).idle();
            SuperActivity activity = sdk.get();
            System.out.println("SuperActivity started: mode=" + started.getStringExtra("mode")
                    + ", step=" + activity.getFragmentManager().findFragmentById(R.id.host).getClass().getSimpleName()
                    + ", title=" + ((TextView) activity.findViewById(R.id.tv_title)).getText());

            System.out.println("user presses back:");
            activity.onBackPressed();
            sdk.pause().stop().destroy();
        } finally {
            merchant.stop();
            deviceCheck.stop();
        }
    }
}
