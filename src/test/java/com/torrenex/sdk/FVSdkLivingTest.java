/*
 * Runs FVSdk liveness sequences on synthetic face frames and checks how each run ends. setUp
 * starts a local stub service, inits the shared instance and attaches a callback that records each
 * step end and the final result and photo. Each test sets a custom sequence of liveness types with
 * a safe mode and timeout, feeds a frontal face to begin, and then streams frames showing eye,
 * mouth, turn or roll changes. The helper pose recreates the instance for each case, so the cases
 * do not share run state. The last test covers a refused licence, whose answer only takes effect
 * after the main looper runs.
 */
package com.torrenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.garvetor.SuperReal.R;
import com.sun.net.httpserver.HttpServer;
import com.torrenex.sdk.FVSdk.FVLivingResult;
import com.torrenex.sdk.FVSdk.FVLivingType;
import com.torrenex.sdk.FVSdk.FVSafeMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.TorrenexService;

@RunWith(RobolectricTestRunner.class)
public class FVSdkLivingTest {

    private HttpServer service;
    private FVSdk sdk;
    /**
     * Each finished step is stored as "type:success", so the tests can check the order of steps
     * and how each ended.
     */
    private final List<String> ends = new ArrayList<>();
    private FVLivingResult result;
    private Bitmap photo;

    private final FVSdk.FVLivingCallback callback = new FVSdk.FVLivingCallback() {
        @Override
        public void onFaceLocation(FVSdk sdk, Rect rectOfFace, Point leftEye, Point rightEye) {
        }

        @Override
        public void onBeginLiving(FVSdk sdk, FVLivingType livingType, boolean flag) {
        }

        @Override
        public void onEndLiving(FVSdk sdk, FVLivingType livingType, FVLivingType next, boolean success, Bitmap face) {
            ends.add(livingType + ":" + success);
        }

        @Override
        public void onFinishLiving(FVSdk sdk, FVLivingResult livingResult, Bitmap bitmapOfFace) {
            result = livingResult;
            photo = bitmapOfFace;
        }
    };

    @Before
    public void setUp() throws Exception {
        service = TorrenexService.start();
        sdk = FVSdk.getDefault();
        sdk.init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.fv_appinfo));
        sdk.setLivingCallback(callback);
    }

    @After
    public void tearDown() {
        FVSdk.destory();
        service.stop(0);
    }

    /**
     * Sets up a custom sequence in which every type gets the same timeout and a zero in the third
     * list, one entry per type.
     */
    private void living(FVSafeMode mode, long timeout, FVLivingType... types) {
        sdk.setLivingParams(mode, timeout, 0, FVSdk.FVLivingMode.FVLivingCustomedMode);
        List<Long> timeouts = new ArrayList<>(Collections.nCopies(types.length, timeout));
        sdk.setLivingTypeCustomize(Arrays.asList(types), timeouts, new ArrayList<>(Collections.nCopies(types.length, 0L)));
    }

    private void detect(int orientation, byte[]... frames) {
        for (byte[] frame : frames) {
            sdk.detectLiving(frame, Frames.SIZE, orientation, false);
        }
    }

    /**
     * Every slot holds the same array, which is enough because the SDK only reads the frames it is
     * given.
     */
    private static byte[][] repeat(byte[] frame, int times) {
        byte[][] frames = new byte[times][];
        Arrays.fill(frames, frame);
        return frames;
    }

    @Test
    public void blinkEndsTheRunWithThePhoto() {
        living(FVSafeMode.FVSafeHighMode, 20000, FVLivingType.FVLivingBlink);
        // The first open-eye frame starts the run; after 10 more open frames, 3 closed ones and 6
        // open ones, the run has still not ended.
        detect(0, Frames.face(true));
        detect(0, repeat(Frames.face(true), 10));
        detect(0, repeat(Frames.face(false), 3));
        detect(0, repeat(Frames.face(true), 6));
        assertNull(result);
        // The seventh open frame after the closed ones completes the blink, and because it is the
        // only step, the run finishes with a photo.
        detect(0, Frames.face(true));
        assertEquals(Arrays.asList("FVLivingBlink:true"), ends);
        assertEquals(FVLivingResult.FVLivingSucceed, result);
        assertNotNull(photo);
    }

    /**
     * Recreates the instance with app info "app" and clears the result. It then runs a single-type
     * sequence with a 20 s timeout, starting from a frontal open-eye frame, and returns the
     * result, or null if the run is still going.
     */
    private FVLivingResult pose(FVSafeMode mode, FVLivingType type, int orientation, byte[]... frames) {
        FVSdk.destory();
        sdk = FVSdk.getDefault();
        sdk.init(RuntimeEnvironment.getApplication(), "app");
        sdk.setLivingCallback(callback);
        result = null;
        living(mode, 20000, type);
        detect(orientation, Frames.face(true));
        detect(orientation, frames);
        return result;
    }

    @Test
    public void eachPoseEndsByItsRule() {
        // A 48 px mouth, against the default 16, is read as a smile.
        byte[] smile = Frames.face(true, 0, 0, 48);
        // High mode needs two smile frames, Medium needs only one, and plain faces never complete
        // the step.
        assertNull(pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingSmile, 0, repeat(Frames.face(true), 5)));
        assertNull(pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingSmile, 0, smile));
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingSmile, 0, smile, smile));
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeMediumMode, FVLivingType.FVLivingSmile, 0, smile));

        // A shift of 26 px moves both eye marks sideways, which reads as the head turned to one
        // side.
        byte[] left = Frames.face(true, -26, 0, 16);
        byte[] right = Frames.face(true, 26, 0, 16);
        byte[] front = Frames.face(true);
        // A turn in High mode needs three matching frames, while Medium accepts one.
        assertNull(pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingFaceToLeft, 0, left, left));
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingFaceToLeft, 0, left, left, left));
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeMediumMode, FVLivingType.FVLivingFaceToRight, 0, right));

        // Shake is only complete after a turn one way, a return to front and a turn the other way;
        // stopping at front leaves the run open.
        assertNull(pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingShake, 0, left, left, front));
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingShake, 0, left, left, front, right));

        // A drop of 35 px lowers the right eye mark, which reads as a roll; High mode needs three
        // such frames, and a negative drop rolls the other way.
        byte[] rolled = Frames.face(true, 0, 35, 16);
        assertNull(pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingRollToRight, 0, rolled, rolled));
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingRollToRight, 0, rolled, rolled, rolled));
        byte[] rolledLeft = Frames.face(true, 0, -35, 16);
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingRollToLeft, 0, rolledLeft, rolledLeft, rolledLeft));

        // In Low mode, one open frame followed by one closed frame completes a blink.
        assertEquals(FVLivingResult.FVLivingSucceed, pose(FVSafeMode.FVSafeLowMode, FVLivingType.FVLivingBlink, 0, front, Frames.face(false)));

        // -1 keeps the default timeout
        result = null;
        sdk.setLivingParams(FVSafeMode.FVSafeLowMode, -1, 0, FVSdk.FVLivingMode.FVLivingFastMode);
        // In fast mode, two open frames followed by a closed one are enough to end the run with
        // success.
        detect(0, front, front, Frames.face(false));
        assertEquals(FVLivingResult.FVLivingSucceed, result);
    }

    @Test
    public void runEndsAsFailure() throws Exception {
        // Turning the wrong way fails the step and the run, and the step end reports false.
        assertEquals(FVLivingResult.FVLivingFailure, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingFaceToLeft, 0,
                Frames.face(true, 26, 0, 16)));
        assertEquals(Arrays.asList("FVLivingFaceToLeft:false"), ends);
        // The same roll frame that passes at orientation 0 fails when the frames are given as
        // turned by 90.
        assertEquals(FVLivingResult.FVLivingFailure, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingRollToRight, 90,
                Frames.face(true, 0, 35, 16)));
        assertEquals(FVLivingResult.FVLivingFailure, pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingSmile, 0,
                Frames.empty(), Frames.empty(), Frames.empty()));
        // In High mode, two frames with two faces leave the run open and a third ends it in
        // failure; in Medium mode, three such frames do not end it.
        assertNull(pose(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingSmile, 0, Frames.twoFaces(), Frames.twoFaces()));
        detect(0, Frames.twoFaces());
        assertEquals(FVLivingResult.FVLivingFailure, result);
        assertNull(pose(FVSafeMode.FVSafeMediumMode, FVLivingType.FVLivingSmile, 0, repeat(Frames.twoFaces(), 3)));

        // With a 50 ms timeout, the step has expired by the next frame after a 100 ms pause, so
        // expiry is seen when a frame arrives.
        living(FVSafeMode.FVSafeHighMode, 50, FVLivingType.FVLivingSmile);
        result = null;
        detect(0, Frames.face(true));
        Thread.sleep(100);
        detect(0, Frames.face(true));
        assertEquals(FVLivingResult.FVLivingFailure, result);
    }

    @Test
    public void refusedLicenceEndsTheRunWithNoPermission() throws Exception {
        // A second init keeps the same request queue object instead of creating a new one.
        Object queue = ReflectionHelpers.getField(sdk, "requestQueue");
        sdk.init(RuntimeEnvironment.getApplication(), "app");
        assertSame(queue, ReflectionHelpers.getField(sdk, "requestQueue"));
        // With two steps, the blink finishes, but the run does not end before the licence answer
        // is handled.
        living(FVSafeMode.FVSafeLowMode, 20000, FVLivingType.FVLivingBlink, FVLivingType.FVLivingSmile);
        detect(0, Frames.face(true), Frames.face(true), Frames.face(false));
        assertEquals(Arrays.asList("FVLivingBlink:true"), ends);
        assertNull(result);
        // The licence answer is posted to the main looper, and only after it runs does the next
        // frame end the run with NoPermission.
        Frames.awaitMainLooper();
        detect(0, Frames.face(true));
        assertEquals(FVLivingResult.FVLivingNoPermission, result);
    }
}
