/*
 * Drives the video-proof screen of the flow through one recording and checks the JSON result that
 * the flow hands back. The shared helper asks for permissions, grants them, feeds the camera one
 * preview frame, and starts and stops the recorder with a file written in between. Its camera and
 * recorder are read from the fragment's private fields, in the order the fragment creates them.
 * Each test then checks fields of the first result: the default run against the success values,
 * the other with a changed user id against a refusal code.
 */
package com.garvetor.SuperReal.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.torrenex.sdk.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

public class VideoProofTest extends ScreenTest {

    /**
     * Records a video: one request asks for the camera and the microphone, the user grants both,
     * the camera shows a frame, the recorder writes its file, the user stops.
     */
    private JSONObject recordAndSend() throws Exception {
        start("video_proof");
        VideoProofFragment video = (VideoProofFragment) step();
        surfaceCreated(video.getView().findViewById(R.id.surface));
        // The fragment has not opened the camera yet, because the camera and microphone
        // permissions are still missing at this point.
        assertNull(ReflectionHelpers.getField(video, "camera"));
        // Under Robolectric, the runtime permission request shows up as a started activity for
        // result, with the requested names held in this extra.
        String[] asked = shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        // The shadow application holds the grants, so a later permission check sees them before
        // the result callback below runs.
        shadowOf(app).grantPermissions(asked);
        video.onRequestPermissionsResult(100, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Camera camera = ReflectionHelpers.getField(video, "camera");
        Camera.Size size = ReflectionHelpers.getField(video, "frameSize");
        // The frame is built at the preview size the fragment chose, so its byte count matches
        // what the preview callback expects; it is a grey frame with a 10 x 10 bright patch in its
        // top-left corner.
        shadowOf(camera).invokePreviewCallback(new Frames(size.width, size.height).fill(0, 0, 10, 10, 200).data());
        View record = video.getView().findViewById(R.id.tv_record);
        record.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(video, "recorder");
        // The shadow recorder only records its output path, so the test writes 4096 zero bytes
        // there itself, leaving a non-empty file to be handed on once recording stops.
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(new byte[4096]);
        }
        // The second click on the same view ends the recording that the first click started.
        record.performClick();
        // The result arrives asynchronously, so the test waits until at least one result is stored
        // and then parses only the first.
        await(() -> !results.isEmpty());
        return new JSONObject(results.get(0));
    }

    @Test
    public void videoProofEndsWithTheUploadAnswer() throws Exception {
        JSONObject result = recordAndSend();
        // These are the values the flow returns when both the recording and its upload are
        // accepted.
        assertEquals("000000", result.getString("ret_code"));
        assertEquals("1024", result.getString("transcode"));
        assertEquals("T", result.getString("result_auth"));
        assertFalse(result.getString("no_order").isEmpty());
    }

    @Test
    public void refusedCompareEndsTheFlow() throws Exception {
        // USER_ID is a static field, and with this value the run is refused, so the result carries
        // 500006 instead of the success code.
        SuperBuilder.USER_ID = "user-9";
        assertEquals("500006", recordAndSend().getString("ret_code"));
    }
}
