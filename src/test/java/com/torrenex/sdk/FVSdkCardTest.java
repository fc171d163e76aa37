/*
 * Tests the ID card side of FVSdk on synthetic NV21 frames from Frames. Before each test, setUp
 * fixes the shared instance's card box, and the callback copies whatever the SDK reports into
 * fields: the cropped card, whether it is the back, the matched edges and each blur score. The
 * tests feed detectIdCard frames whose card does or does not line up with the box, and frames with
 * or without portrait eyes or with soft edges. They then check the crop size, the side reported,
 * and the edges. Further tests check the default box and portrait extraction from a frame and from
 * a bitmap.
 */
package com.torrenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.hotvision.utility.Edges;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FVSdkCardTest {

    /**
     * The guide box is 200 x 126 inside the 320 x 240 frame, and setUp applies it, so detection
     * compares each card against it.
     */
    private static final Rect BOX = new Rect(60, 40, 260, 166);

    private FVSdk sdk;
    private final List<Float> scores = new ArrayList<>();
    private final Edges edges = new Edges();
    private boolean rejectBlur;
    private Bitmap card;
    /**
     * This is a Boolean object, so null means the finish callback has not run yet.
     */
    private Boolean back;

    @Before
    public void setUp() {
        sdk = FVSdk.getDefault();
        sdk.setIdCardCallback(new FVSdk.FVIdCardCallback() {
            @Override
            public void onIdCardFinish(FVSdk sdk, Bitmap bitmapOfIdCard, boolean isBackOfIdCard) {
                card = bitmapOfIdCard;
                back = isBackOfIdCard;
            }

            @Override
            public void onIdCardRectChanged(FVSdk sdk, Edges rectOfIdCard) {
                edges.setEdges(rectOfIdCard);
            }

            @Override
            public boolean onIdCardBlurScore(FVSdk sdk, float score) {
                scores.add(score);
                // Returning true rejects the frame; the test turns this on only for its soft-edged
                // frame, with 6 as the cut-off score.
                return rejectBlur && score < 6;
            }
        });
        // applyCardRect returns the box unchanged when it fits the frame at orientation 90, and
        // detection uses that box from here on.
        assertEquals(BOX, sdk.applyCardRect(Frames.SIZE, 90, BOX));
    }

    @After
    public void tearDown() {
        // The shared instance is torn down after each test, so the next getDefault in setUp works
        // on fresh state.
        FVSdk.destory();
    }

    @Test
    public void capturesFrontWithPortraitAndBackWithout() {
        // A card exactly filling the box with two eye marks counts as the front; the crop is 220 x
        // 146, which is 20 px more than the 200 x 126 box each way.
        sdk.detectIdCard(Frames.card(60, 40, 260, 166, true), Frames.SIZE, 90, false, false);
        assertNotNull(card);
        assertEquals(Boolean.FALSE, back);
        assertEquals(220, card.getWidth());
        assertEquals(146, card.getHeight());

        card = null;
        // A card without eyes is not accepted while the back flag is false; passing true lets the
        // same frame be reported as the back.
        sdk.detectIdCard(Frames.card(60, 40, 260, 166, false), Frames.SIZE, 90, false, false);
        assertNull(card);
        sdk.detectIdCard(Frames.card(60, 40, 260, 166, false), Frames.SIZE, 90, true, false);
        assertEquals(Boolean.TRUE, back);

        card = null;
        // A box inset 4 px from every edge is accepted; its 312 x 232 size plus the 20 px margin
        // would exceed the frame, so the crop ends up as the whole 320 x 240 frame.
        assertNotNull(sdk.applyCardRect(Frames.SIZE, 90, new Rect(4, 4, 316, 236)));
        sdk.detectIdCard(Frames.card(4, 4, 316, 236, false), Frames.SIZE, 90, true, false);
        assertEquals(320, card.getWidth());
        assertEquals(240, card.getHeight());
    }

    @Test
    public void edgesFollowTheCardAndBlurStopsDetection() {
        // The card stops at x 200 instead of 260, so the box's right edge finds nothing while the
        // left, top and bottom edges match, and no card is cropped.
        sdk.detectIdCard(Frames.card(60, 40, 200, 166, true), Frames.SIZE, 90, false, false);
        assertTrue(edges.left && edges.top && edges.bottom);
        assertFalse(edges.right);
        assertNull(card);

        Frames blurred = new Frames();
        // Twenty nested rectangles, each one 1 px further in and 5 luma brighter (110 to 205),
        // turn the card's border into a gradual ramp with no sharp edge.
        for (int i = 0; i < 20; i++) {
            blurred.fill(40 + i, 20 + i, 280 - i, 186 - i, 110 + 5 * i);
        }
        rejectBlur = true;
        edges.setEmpty();
        sdk.detectIdCard(blurred.data(), Frames.SIZE, 90, true, false);
        // The soft frame scores under 6, while the first score in the list, from the sharp card
        // above, is over 6.
        assertTrue(scores.get(scores.size() - 1) < 6);
        // Once the callback rejects the blurred frame, no edge is reported, so the left flag stays
        // cleared after setEmpty.
        assertFalse(edges.left);
        assertNull(card);
        assertTrue(scores.get(0) > 6);
    }

    @Test
    public void defaultBoxIsCentredInTheTurnedFrame() {
        FVSdk.destory();
        // A null rect selects the default box, centred in the frame as turned by 90 degrees; its
        // width of 192 is four fifths of the 240 px the turned frame is wide.
        Rect box = FVSdk.getDefault().applyCardRect(Frames.SIZE, 90, null);
        assertEquals(192, box.width());
        assertEquals(121, box.height());
        // A 400 px wide box cannot fit a 320 px frame, so null comes back.
        assertNull(FVSdk.getDefault().applyCardRect(Frames.SIZE, 90, new Rect(0, 0, 400, 100)));
    }

    @Test
    public void extractsPortraitAroundTheFace() {
        // A frame with a face gives a 240 x 240 portrait, and a frame with no face gives null.
        Bitmap portrait = sdk.extractPortrait(Frames.face(true), Frames.SIZE, 0);
        assertEquals(240, portrait.getWidth());
        assertEquals(240, portrait.getHeight());
        assertNull(sdk.extractPortrait(Frames.empty(), Frames.SIZE, 0));

        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // The bitmap has grey 100 as its background and a lighter 120 x 160 block at (100, 40),
        // the same place as the face in Frames.face, for the static bitmap form of
        // extractPortrait.
        photo.eraseColor(0xff646464);
        int[] skin = new int[120 * 160];
        java.util.Arrays.fill(skin, 0xffc8c8c8);
        photo.setPixels(skin, 0, 120, 100, 40, 120, 160);
        Bitmap extracted = FVSdk.extractPortrait(photo);
        assertEquals(240, extracted.getWidth());
        assertEquals(240, extracted.getHeight());
    }
}
