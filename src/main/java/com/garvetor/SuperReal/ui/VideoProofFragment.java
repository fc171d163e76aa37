package com.garvetor.SuperReal.ui;

import android.Manifest;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.http.AsyncTaskManager;
import com.garvetor.SuperReal.http.HttpRequester;
import com.garvetor.SuperReal.module.BaseResponse;
import com.garvetor.SuperReal.module.SendFileResponse;
import com.garvetor.SuperReal.module.VideoFaceAuthBean;
import com.garvetor.SuperReal.module.VideoFaceAuthResponse;
import com.garvetor.SuperReal.module.VideoUploadBean;
import com.garvetor.SuperReal.util.DebugLog;
import com.garvetor.SuperReal.util.DeviceInfo;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * 视频认证: records a short front-camera video, keeps one preview frame as the living photo,
 * compares the photo and uploads the video; the last reply goes back through the host.
 */
public class VideoProofFragment extends BaseFragment {

    private static final int CAMERA_PERMISSIONS = 100;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private String mode;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private MediaRecorder recorder;
    private File videoFile;
    private byte[] lastFrame;
    private Camera.Size frameSize;
    private TextView recordButton;

    public static VideoProofFragment newInstance(String mode) {
        VideoProofFragment f = new VideoProofFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_video, container, false);
        mode = getArguments().getString("mode");
        SurfaceView surface = view.findViewById(R.id.surface);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                openCamera(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releaseCamera();
            }
        });
        recordButton = view.findViewById(R.id.tv_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSIONS || grantResults.length < PERMISSIONS.length) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        openCamera(surfaceHolder);
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (Build.VERSION.SDK_INT >= 23
                && (ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(host, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
            FragmentCompat.requestPermissions(this, PERMISSIONS, CAMERA_PERMISSIONS);
            return;
        }
        if (camera != null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                }
            }
            if (camera == null) {
                camera = Camera.open(0);
            }
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            frameSize = parameters.getPreviewSize();
            // The latest frame is kept; the one showing when recording stops is the living photo.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    lastFrame = data.clone();
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            DebugLog.logError("open camera failed: " + e.getMessage());
            Toast.makeText(host, R.string.super_error_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        videoFile = new File(host.getCacheDir(), "video_proof.mp4");
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            recorder.prepare();
            recorder.start();
            recordButton.setText(R.string.super_record_stop);
        } catch (IOException e) {
            DebugLog.logError("recorder failed: " + e.getMessage());
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
        camera.lock();
        recordButton.setText(R.string.super_record_start);
        if (lastFrame != null) {
            submit();
        }
    }

    /**
     * Uploads the living photo, compares it, uploads the video and sends the video proof; a failed
     * step ends the flow with its reply.
     */
    private void submit() {
        host.setLoading(true);
        final byte[] frame = lastFrame;
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                ByteArrayOutputStream photo = new ByteArrayOutputStream();
                new YuvImage(frame, ImageFormat.NV21, frameSize.width, frameSize.height, null)
                        .compressToJpeg(new Rect(0, 0, frameSize.width, frameSize.height), 90, photo);
                BaseResponse result = upload(photo.toByteArray());
                if (!result.isSuccess()) {
                    return result;
                }
                Gson gson = new Gson();
                VideoFaceAuthBean faceAuth = new VideoFaceAuthBean();
                faceAuth.user_id = SuperBuilder.USER_ID;
                faceAuth.photo_living = gson.fromJson(result.toJson(), SendFileResponse.class).filename;
                result = HttpRequester.INSTANCE.videoFaceAuth(host, gson.toJson(faceAuth));
                if (!result.isSuccess()) {
                    return result;
                }
                VideoFaceAuthResponse compared = gson.fromJson(result.toJson(), VideoFaceAuthResponse.class);
                byte[] video;
                try (RandomAccessFile file = new RandomAccessFile(videoFile, "r")) {
                    video = new byte[(int) file.length()];
                    file.readFully(video);
                } catch (IOException e) {
                    return BaseResponse.createResponse(BaseResponse.CONNECT_TIMEOUT, e.getMessage());
                }
                result = upload(video);
                if (!result.isSuccess()) {
                    return result;
                }
                VideoUploadBean proof = new VideoUploadBean();
                proof.user_id = SuperBuilder.USER_ID;
                proof.video = gson.fromJson(result.toJson(), SendFileResponse.class).filename;
                proof.photo_living = faceAuth.photo_living;
                proof.result_auth = compared.result_auth;
                proof.be_idcard = compared.be_idcard;
                proof.info_order = SuperBuilder.INFO_ORDER;
                proof.url_notify = SuperBuilder.URL_NOTIFY;
                return HttpRequester.INSTANCE.videoUpload(host, gson.toJson(proof));
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                host.setLoading(false);
                DebugLog.logError(mode + " response:" + result.toJson());
                host.finishWithResult(result.toJson());
            }
        }.execute();
    }

    private BaseResponse upload(byte[] data) {
        HashMap<String, String> params = new HashMap<>();
        DeviceInfo.INSTANCE.putCommonParams(params, host);
        return HttpRequester.INSTANCE.uploadPhoto(data, params);
    }
}
