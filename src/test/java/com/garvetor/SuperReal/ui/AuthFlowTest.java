/*
 * Drives SuperActivity's auth mode end to end on ScreenTest's harness: the card scan, the confirm
 * form, liveness, and the result delivered to the listener. The other tests cover preset
 * identities that skip the form or do not match the scanned card, preset values rejected before
 * any step appears, a single cancel result on back, and the demo link opening WebActivity.
 */
package com.garvetor.SuperReal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuthFlowTest extends ScreenTest {

    @Test
    public void authRunsFromCardToResult() throws Exception {
        // Cleared so the await below can only pass once this launch has filled it again.
        DeviceInfo.INSTANCE.dividRisk = null;
        // Launched through the public builder from the application. The activity is therefore
        // built from the intent it started, not through start(String).
        new SuperBuilder("user-1", "key-1", "http://notify.example/n", results::add).faceAuth(app);
        start(shadowOf(app).getNextStartedActivity());
        await(() -> DeviceInfo.INSTANCE.dividRisk != null);
        scanCard();
        await(() -> step() instanceof ConfirmFragment && step().getView() != null);
        EditText name = step().getView().findViewById(R.id.et_name);
        assertEquals(NAME, name.getText().toString());
        // A name that does not match the card is refused with a toast and the step stays. The
        // correct name then lets the flow reach liveness.
        name.setText("Zhang");
        step().getView().findViewById(R.id.tv_next).performClick();
        assertEquals(app.getString(R.string.super_invalid_id_name_input), ShadowToast.getTextOfLatestToast());
        name.setText(NAME);
        step().getView().findViewById(R.id.tv_next).performClick();
        passLiveness();
        await(() -> !results.isEmpty());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals("000000", result.getString("ret_code"));
        assertEquals("T", result.getString("result_auth"));
        // After the activity finishes, a back press must not report a second result.
        assertTrue(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, results.size());
    }

    @Test
    public void presetNumberSkipsConfirmAndAnotherCardIsRefused() {
        SuperBuilder.ID_NAME = NAME;
        SuperBuilder.ID_NO = ID_NO;
        // With SHOW_CONFIRM off and a preset identity, the scan leads straight to the live step.
        SuperBuilder.SHOW_CONFIRM = false;
        start("auth");
        scanCard();
        await(() -> step() instanceof SuperLiveFragment);

        activity.finish();
        // The same scanned card against a different preset identity is refused on the card step
        // with the unmatched tip, and no token is obtained.
        SuperBuilder.ID_NAME = "李四";
        SuperBuilder.ID_NO = "440524188001010014";
        start("auth");
        IdCardFragment card = (IdCardFragment) step();
        surfaceCreated(card.surfaceView);
        showCard(card, true);
        TextView tip = card.getView().findViewById(R.id.tv_tip_long_time);
        await(() -> app.getString(R.string.super_tip_unmatched_id_no).contentEquals(tip.getText()));
        assertNull(activity.token);
    }

    @Test
    public void invalidPresetShowsToastAndNoStep() {
        SuperBuilder.ID_NAME = NAME;
        // An invalid preset number is reported by toast before any step is shown. The name is
        // checked the same way below.
        SuperBuilder.ID_NO = "110105194912310021";
        start("auth");
        assertEquals(app.getString(R.string.super_invalid_id_no_params), ShadowToast.getTextOfLatestToast());
        assertNull(step());
        SuperBuilder.ID_NAME = "Zhang San";
        SuperBuilder.ID_NO = ID_NO;
        start("auth");
        assertEquals(app.getString(R.string.super_invalid_id_name_params), ShadowToast.getTextOfLatestToast());
        assertNull(step());
    }

    @Test
    public void backReportsCancelOnce() throws Exception {
        // A back press followed by the full lifecycle teardown must report cancel (777777) exactly
        // once.
        start("recognize");
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(1, results.size());
        assertEquals("777777", new JSONObject(results.get(0)).getString("ret_code"));
    }

    @Test
    public void demoLinkOpensWebPage() {
        // The link name is shown on the card step. Clicking it starts WebActivity, which shows the
        // same title and loads the link.
        SuperBuilder.link = "https://help.example/demo.html";
        SuperBuilder.linkName = "拍摄指引";
        start("auth");
        TextView demo = step().getView().findViewById(R.id.tv_demo);
        assertEquals("拍摄指引", demo.getText().toString());
        demo.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("拍摄指引", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://help.example/demo.html", shadowOf((WebView) web.findViewById(R.id.wv_help)).getLastLoadedUrl());
    }
}
