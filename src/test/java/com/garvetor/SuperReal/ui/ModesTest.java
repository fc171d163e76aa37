/*
 * Runs SuperActivity's other modes through ScreenTest's helpers and checks the single result each
 * one delivers. It covers the transcode of the identify modes, the form checks and liveness of
 * simple auth, the return to the card step when the service does not know the identity, the pass
 * button of separate auth, and card and bank card recognition. Each mode is started by its string
 * name, and results is cleared before a second mode runs in the same test.
 */
package com.garvetor.SuperReal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ModesTest extends ScreenTest {

    /**
     * Waits for a result and fails if more than one arrived. Each call re-reads the first entry,
     * so it can be called repeatedly.
     */
    private JSONObject result() throws Exception {
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        return new JSONObject(results.get(0));
    }

    private void identity(String name, String idNo) {
        SuperBuilder.ID_NAME = name;
        SuperBuilder.ID_NO = idNo;
    }

    @Test
    public void identifyModesCompareTheLivingPhoto() throws Exception {
        identity(NAME, ID_NO);
        start("identify");
        passLiveness();
        assertEquals("T", result().getString("result_auth"));
        assertEquals("1011", result().getString("transcode"));

        results.clear();
        // identify_special with a registered photo reports transcode 1018 instead of identify's
        // 1011.
        SuperBuilder.photo = "registered photo";
        SuperBuilder.photoType = "1";
        // Replaces ScreenTest's front camera info (orientation 270) with one left at orientation
        // 0, and the display orientation read from the fragment's camera must follow it to 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        start("identify_special");
        await(() -> step().getView() != null);
        surfaceCreated(step().getView().findViewById(R.id.surface));
        assertEquals(0, shadowOf((Camera) ReflectionHelpers.getField(step(), "camera")).getDisplayOrientation());
        passLiveness();
        assertEquals("1018", result().getString("transcode"));
    }

    @Test
    public void simpleAuthAsksForTheIdentityFirst() throws Exception {
        start("auth_simple");
        View form = step().getView();
        EditText name = form.findViewById(R.id.et_name);
        EditText idNo = form.findViewById(R.id.et_id);
        name.setText(NAME);
        // The number is rejected first and then the name, each by toast without leaving the form.
        // Only when both pass does the live step come up.
        idNo.setText("110105194912310021");
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.super_invalid_id_no_input), ShadowToast.getTextOfLatestToast());
        idNo.setText(ID_NO);
        name.setText("Zhang San");
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.super_invalid_id_name_input), ShadowToast.getTextOfLatestToast());
        name.setText(NAME);
        form.findViewById(R.id.btn_next).performClick();
        passLiveness();
        JSONObject result = result();
        assertEquals("1012", result.getString("transcode"));
        assertEquals("T", result.getString("result_auth"));
    }

    @Test
    public void unknownIdentityRestartsAtTheCardStep() {
        identity("王五", "440524188001010014");
        start("auth_simple");
        // For an identity the service does not know, liveness ends back at the card step with a
        // token kept and no result delivered yet.
        passLiveness();
        await(() -> step() instanceof IdCardFragment);
        assertNotNull(activity.token);
        assertTrue(results.isEmpty());
    }

    @Test
    public void separateAuthOffersPassOnlyWithoutIdCheck() throws Exception {
        identity(NAME, ID_NO);
        start("auth_separate_simple");
        View pass = step().getView().findViewById(R.id.btn_auth_pass);
        // The pass button is checked only after the token arrives. For a known identity it stays
        // GONE, and liveness decides the result.
        await(() -> activity.token != null);
        assertEquals(View.GONE, pass.getVisibility());
        passLiveness();
        assertEquals("T", result().getString("result_auth"));

        results.clear();
        identity("王五", "440524188001010014");
        start("auth_separate_simple");
        View unchecked = step().getView().findViewById(R.id.btn_auth_pass);
        // For an unknown identity the button appears, and using it without liveness returns
        // flag_oper 1 and result_auth F.
        await(() -> unchecked.getVisibility() == View.VISIBLE);
        unchecked.performClick();
        JSONObject result = result();
        assertEquals("1", result.getString("flag_oper"));
        assertEquals("F", result.getString("result_auth"));
    }

    @Test
    public void recognitionModesReturnTheCard() throws Exception {
        start("recognize");
        scanCard();
        JSONObject recognized = result();
        assertEquals(ID_NO, recognized.getString("id_no"));
        assertEquals("北京市公安局朝阳分局", recognized.getString("branch_issued"));
        // recognize mode also sets the static REQUEST_ID_AUTH.
        assertNotNull(SuperBuilder.REQUEST_ID_AUTH);

        results.clear();
        start("idcardsingleocr");
        scanCard();
        assertEquals("20100101-20300101", result().getString("start_card"));
    }

    @Test
    public void bankCardReturnsItsRecognition() throws Exception {
        start("bank_card_recognition");
        IdCardFragment card = (IdCardFragment) step();
        surfaceCreated(card.surfaceView);
        // A single front frame is enough for a bank card, after which the step releases its
        // camera.
        showCard(card, true);
        assertNull(card.camera);
        JSONObject bank = result();
        assertEquals("6222020000000000000", bank.getString("no_bankcard"));
        assertNotEquals("", bank.getString("name_bank"));

        // The overlay is only drawn into an offscreen bitmap with a guide rotated 90 degrees, so
        // the only check is that drawing does not throw.
        GuideOverlayView overlay = new GuideOverlayView(activity, null);
        overlay.updateGuide(new Rect(10, 20, 90, 70), 90);
        overlay.setCameraPreviewRect(new Rect(0, 0, 100, 100));
        overlay.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
