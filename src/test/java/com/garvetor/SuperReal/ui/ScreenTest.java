/*
 * Holds the state and helpers shared by the SDK's screen tests. Before each test it starts a
 * VerificationService, whose URL goes into AuthUrl.baseUrl, and a DeviceCheckService. It also
 * grants the camera, registers a back and a front camera, and resets SuperBuilder's statics. After
 * each test it finishes the activity, destroys the FVSdk instance and stops both services.
 * Subclasses launch SuperActivity with start, read the current fragment with step, and move
 * through the screens with scanCard and passLiveness, using await wherever work finishes on
 * background threads.
 */
package com.garvetor.SuperReal.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.util.AuthUrl;
import com.hotvision.utility.Size;
import com.torrenex.sdk.FVSdk;
import com.torrenex.sdk.Frames;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DeviceCheckService;
import stubs.VerificationService;

/**
 * Starts the SDK's screens as a host app would, with the verification service stand-in running;
 * camera, surface, sounds and permissions are the device's part, delivered through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected static final String NAME = "张三";
    protected static final String ID_NO = "11010519491231002X";

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the result listener with one JSON string per report. Tests read the first entry
     * and check the count to catch double reports.
     */
    protected final List<String> results = new ArrayList<>();
    protected VerificationService service;
    private final DeviceCheckService deviceCheck;
    protected ActivityController<SuperActivity> controller;
    protected SuperActivity activity;

    /**
     * Any exception from creating the DeviceCheckService is rethrown unchecked, so the constructor
     * needs no throws clause.
     */
    protected ScreenTest() {
        try {
            deviceCheck = new DeviceCheckService();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startService() throws Exception {
        service = new VerificationService();
        AuthUrl.baseUrl = service.start();
        deviceCheck.start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270. Tests may replace
        // camera 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The builder is created only for what its constructor sets. The statics after it are then
        // reset, so values from an earlier test do not carry over.
        new SuperBuilder("user-1", "key-1", "http://notify.example/n", results::add);
        SuperBuilder.ID_NAME = null;
        SuperBuilder.ID_NO = null;
        SuperBuilder.SHOW_CONFIRM = true;
        SuperBuilder.link = null;
        SuperBuilder.OID_AUTHORDER = null;
        SuperBuilder.INFO_ORDER = "order-1";
    }

    @After
    public void stopService() {
        // Finishing before idling lets the activity's pause, stop and destroy run while the
        // services are still up.
        if (activity != null && !activity.isDestroyed()) {
            activity.finish();
        }
        idle();
        FVSdk.destory();
        service.stop();
        deviceCheck.stop();
    }

    protected SuperActivity start(Intent intent) {
        // Reset on each start because a test may start more than one activity.
        SuperBuilder.mResultListener = results::add;
        // setup runs create, start and resume, and idle then runs whatever those posted.
        controller = Robolectric.buildActivity(SuperActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected SuperActivity start(String mode) {
        return start(SuperActivity.createIntent(app, mode));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the device's would, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Twenty seconds, measured in real time, because service calls run on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper clock by 100 ms so delayed posts fire as well. The sleep
            // lets background threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected Fragment step() {
        // Null while no step fragment is in the host container.
        return activity.getFragmentManager().findFragmentById(R.id.host);
    }

    protected static void surfaceCreated(SurfaceView surface) {
        SurfaceHolder holder = surface.getHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks cannot
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Shows the card step's camera a card: focus, then one frame with the card in the card box. */
    protected void showCard(IdCardFragment card, boolean front) {
        await(() -> card.camera != null);
        Camera camera = card.camera;
        // Two seconds of looper time lets anything the step posted with a delay run before focus
        // is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The box comes from the card grabber inside FVSdk, so the card drawn into the frame lies
        // where detection looks for it.
        Object module = ReflectionHelpers.getField(FVSdk.getDefault(), "idCardModule");
        Rect box = ((com.hotvision.CIDBackGrabber) ReflectionHelpers.getField(module, "cidbGrabber")).boxRect;
        Size size = card.previewSize;
        shadowOf(camera).invokePreviewCallback(new Frames(size.width, size.height).card(box, front));
    }

    /** The card step from the first frame to the back's recognition. */
    protected IdCardFragment scanCard() {
        IdCardFragment card = (IdCardFragment) step();
        surfaceCreated(card.surfaceView);
        showCard(card, true);
        TextView tips = card.getView().findViewById(R.id.tv_front_back_tips);
        // The front side counts as recognised once the tip asks for the back; only then is the
        // back shown.
        await(() -> app.getString(R.string.super_take_back).contentEquals(tips.getText()));
        showCard(card, false);
        return card;
    }

    /** The live step: its camera and sounds come up, the user starts, and the SDK reports a passed run. */
    protected void passLiveness() {
        await(() -> step() instanceof SuperLiveFragment && step().getView() != null);
        SuperLiveFragment live = (SuperLiveFragment) step();
        surfaceCreated(live.getView().findViewById(R.id.surface));
        android.media.SoundPool sounds = ReflectionHelpers.getField(live, "soundPool");
        // The two sound loads arrive separately. The assertSame below checks that the second load
        // leaves the faceSdk field on the same instance.
        shadowOf(sounds).notifyResourceLoaded(R.raw.face_mp3_start, true);
        FVSdk first = ReflectionHelpers.getField(live, "faceSdk");
        shadowOf(sounds).notifyResourceLoaded(R.raw.face_mp3_good, true);
        assertSame(first, ReflectionHelpers.getField(live, "faceSdk"));
        live.getView().findViewById(R.id.tv_start).performClick();
        // Read again after the click, so the callback comes from whichever instance the start left
        // in place.
        FVSdk sdk = ReflectionHelpers.getField(live, "faceSdk");
        FVSdk.FVLivingCallback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "livingModule"), "callback");
        Bitmap face = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // Each of the three actions is begun and ended with success and the same 120x160 bitmap,
        // and then the whole run is reported as succeeded.
        FVSdk.FVLivingType[] types = {FVSdk.FVLivingType.FVLivingBlink, FVSdk.FVLivingType.FVLivingSmile, FVSdk.FVLivingType.FVLivingShake};
        for (FVSdk.FVLivingType type : types) {
            callback.onBeginLiving(sdk, type, false);
            callback.onEndLiving(sdk, type, null, true, face);
        }
        callback.onFinishLiving(sdk, FVSdk.FVLivingResult.FVLivingSucceed, face);
    }
}
