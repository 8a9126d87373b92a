package com.norvotia.recorders.android.web;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Shows the camera preview on a surface and records the webcam (video and audio) into
 * storagePath + getRecordingFilename(null). The front camera is used where there is one, unless
 * useBackCamera is set; otherwise camera 0. The surface callbacks come from RecordingsManager.
 */
public class CameraManager {

    private final String mStoragePath;
    private final CamcorderAspectRatioReadyNotifier mNotifier;
    private final boolean mUseBackCamera;
    private Camera mCamera = null;
    private MediaRecorder mMediaRecorder = null;

    public CameraManager(String storagePath, CamcorderAspectRatioReadyNotifier notifier, boolean useBackCamera) {
        mStoragePath = storagePath;
        mNotifier = notifier;
        mUseBackCamera = useBackCamera;
    }

    private Camera getCamera() {
        if (mCamera == null) {
            int cameraId = 0;
            if (!mUseBackCamera) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                }
            }
            mCamera = Camera.open(cameraId);
        }
        return mCamera;
    }

    /**
     * Preview height over width, e.g. 480 / 640 = 0.75. Opens the camera if no surface did yet.
     */
    public synchronized float getPreviewAspectRatio() {
        Camera.Size previewSize = getCamera().getParameters().getPreviewSize();
        return (float) previewSize.height / previewSize.width;
    }

    /**
     * The file name of the webcam recording, starting with "/" since it is appended to the
     * storage path.
     */
    public String getRecordingFilename(String name) {
        return "/" + (name == null ? "webcam" : name) + ".mp4";
    }

    public synchronized void startRecording(SurfaceHolder holder, int recordingCount) throws IOException {
        Utils.log(Utils.LogLevel.DEBUG, "Starting webcam recording " + recordingCount);
        Camera camera = getCamera();
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        camera.unlock();

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(camera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoSize(previewSize.width, previewSize.height);
        mMediaRecorder.setOutputFile(mStoragePath + getRecordingFilename(null));
        mMediaRecorder.setPreviewDisplay(holder.getSurface());
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            releaseMediaRecorder();
            throw e;
        }
        mMediaRecorder.start();
    }

    public synchronized void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded yet
                Utils.log(Utils.LogLevel.ERROR, "Webcam recording stopped before any data", e);
            }
            releaseMediaRecorder();
        }
    }

    private void releaseMediaRecorder() {
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        // take the camera back from the recorder
        mCamera.lock();
    }

    public synchronized void surfaceCreated(SurfaceHolder holder) {
        try {
            getCamera().setPreviewDisplay(holder);
        } catch (IOException e) {
            throw new RuntimeException("Cannot show the camera preview", e);
        }
        mCamera.startPreview();
        mNotifier.notifyCamcorderAspectRatioReady(getPreviewAspectRatio());
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps running on the same surface; nothing to do.
    }

    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        stopRecording();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
