/*
 * Checks rules in ModuleLiving and Utils directly. Yaw and roll codes, set on a bare
 * FaceEyesFeature, map to a direction according to the safe mode and, for roll, a reference angle.
 * Camera preview sizes are chosen from a shadow parameter list for a target width and aspect
 * ratio. A URL query string is built from an ordered map.
 */
package com.torrenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.hotvision.FaceEyesFeature;
import com.torrenex.sdk.FVSdk.FVSafeMode;
import com.torrenex.sdk.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Only faceyaw is set, so the result depends on nothing but the code and the mode.
     */
    private static int yaw(int code, FVSafeMode mode) {
        FaceEyesFeature f = new FaceEyesFeature();
        f.faceyaw = code;
        return ModuleLiving.getYawDirection(f, mode);
    }

    private static int roll(int code, int standard, FVSafeMode mode) {
        FaceEyesFeature f = new FaceEyesFeature();
        f.faceroll = code;
        return ModuleLiving.getRollDirection(f, standard, mode);
    }

    @Test
    public void directionTables() {
        // Codes 2 and 5 count as a left and a right turn in Low mode but not in the stricter
        // modes, while 4 and 7 count even in Medium and High; 1 is frontal and 9 is no direction.
        assertEquals(ModuleLiving.DIRECTION_FRONT, yaw(1, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_NONE, yaw(2, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_LEFT, yaw(2, FVSafeMode.FVSafeLowMode));
        assertEquals(ModuleLiving.DIRECTION_LEFT, yaw(4, FVSafeMode.FVSafeMediumMode));
        assertEquals(ModuleLiving.DIRECTION_NONE, yaw(5, FVSafeMode.FVSafeMediumMode));
        assertEquals(ModuleLiving.DIRECTION_RIGHT, yaw(5, FVSafeMode.FVSafeLowMode));
        assertEquals(ModuleLiving.DIRECTION_RIGHT, yaw(7, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_NONE, yaw(9, FVSafeMode.FVSafeLowMode));

        // Under a reference of 0, code 5 reads as right and 12 as left. A reference of 90 makes
        // code 6 read as left, and under 40, code 5 counts only in Low mode; code 0 is no
        // direction.
        assertEquals(ModuleLiving.DIRECTION_FRONT, roll(1, 0, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_RIGHT, roll(5, 0, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_LEFT, roll(12, 0, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_LEFT, roll(6, 90, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_NONE, roll(5, 40, FVSafeMode.FVSafeHighMode));
        assertEquals(ModuleLiving.DIRECTION_LEFT, roll(5, 40, FVSafeMode.FVSafeLowMode));
        assertEquals(ModuleLiving.DIRECTION_NONE, roll(0, 0, FVSafeMode.FVSafeLowMode));
    }

    /**
     * The sizes come as width-height pairs after the list is reset, so an odd count would read
     * past the end of the array.
     */
    private static Camera.Size preview(int maskSize, float rate, int... sizes) {
        Camera.Parameters params = Camera.open().getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadowOf(params).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        return Utils.getPreviewSize(params, maskSize, rate);
    }

    @Test
    public void cameraSizeRules() {
        // 640 x 480 matches both the 640 target width and the 1.33 ratio, so it wins over the
        // other three sizes.
        Camera.Size exact = preview(640, 1.33f, 800, 600, 640, 360, 640, 480, 480, 480);
        assertEquals(640, exact.width);
        assertEquals(480, exact.height);
        // No 1.5-ratio size is 640 wide, so 720 x 480, which has that ratio and is wider, is
        // picked over 800 x 600.
        Camera.Size larger = preview(640, 1.5f, 800, 600, 720, 480);
        assertEquals(720, larger.width);
        // No size reaches 1920 or has the 1.5 ratio, so the widest, 1280, is returned.
        Camera.Size widest = preview(1920, 1.5f, 640, 480, 1280, 720);
        assertEquals(1280, widest.width);
    }

    @Test
    public void queryBuilding() {
        Map<String, String> parts = new LinkedHashMap<>();
        // An empty map leaves the URL unchanged, with no trailing question mark.
        assertEquals("http://h/1", Utils.urlBuildQuery("http://h/1", parts, "UTF-8"));
        parts.put("a", "1");
        parts.put("b", "x y&");
        // Values are form-encoded, with a space becoming + and & becoming %26, and pairs keep the
        // map's insertion order.
        assertEquals("http://h/1?a=1&b=x+y%26", Utils.urlBuildQuery("http://h/1", parts, "UTF-8"));
        // A URL that already ends in a question mark does not get a second one.
        assertEquals("http://h/1?a=1&b=x+y%26", Utils.urlBuildQuery("http://h/1?", parts, "UTF-8"));
    }
}
