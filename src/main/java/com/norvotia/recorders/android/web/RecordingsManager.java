/*
 * Records a view as a video while the webcam records next to it. startRecording opens the
 * append-mode event logs, starts the camera and watches the webcam file, and that file's first
 * MODIFY event starts a capture thread. The thread posts mScreenshotRunnable to the UI thread and
 * waits on that runnable's monitor until a fresh bitmap is drawn. It then crops off the status
 * bar, scales and encodes the frame, throttled to about 5 frames a second outside test runs. When
 * stopRecording sets mCancelled, or a test run passes its frame limit, the thread finishes the
 * encoder, stops the camera and writes the start-time and screen-to-webcam offset files.
 */
package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.FileObserver;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordingsManager implements SurfaceHolder.Callback {
    
    /**
     * Set by stopRecording and cleared by startRecording; the capture loop and the frame wait in
     * captureScreen both check it, so setting it ends the capture loop.
     */
    Boolean mCancelled = false;
    boolean mOverlayLogo = true;
    View mViewToRecord = null;
    Thread mCaptureThread = null;
    /**
     * Starts at -1 so the first startRecording passes 0 to the camera manager; each start adds
     * one.
     */
    private int mRecordingCount = -1;
    int mFramesRecorded = 0;
    long mFrameStartTimeMillis = 0;
    long mStartTimeMillis = 0;
    private boolean mIsRecording = false;
    private boolean mIsTestingHardwareConfig = false;
    /**
     * Bounds frames only in a test run (mIsTestingHardwareConfig); a real recording runs until it
     * is cancelled.
     */
    private int mFrameLimit = 20;
    /**
     * Capture time of the latest encoded frame, kept across recordings; -1 means no frame yet, so
     * checkOffset sets no offset during the first recording.
     */
    long mLastLeftOff = -1;
    long mRecordingStop = -1;
    /**
     * Target pixel count per encoded frame, 768 * 256 = 196608 by default; the saved "pixelLimit"
     * setting replaces it in the constructor, and startRecording(int, ...) replaces it again.
     */
    private int mPixelLimit = 768 * 256;
    String mBaseStoragePath;
    private CameraManager mCameraManager;
    private SurfaceHolder mWebcamPreviewHolder;
    Bitmap mCurrentBmp;
    Activity mParentActivity;
    OutputStreamWriter mTouchDataFileOutputStreamWriter = null;
    OutputStreamWriter mUrlDataFileOutputStreamWriter = null;
    OutputStreamWriter mRecordingStartFileOutputStreamWriter = null;
    /**
     * Handshake between mScreenshotRunnable, which sets it after drawing, and captureScreen, which
     * clears it after each frame; both touch it only while holding the runnable's monitor.
     */
    private boolean mBitmapReady = false;
    /**
     * -1 until getStatusBarHeight measures it the first time.
     */
    private int mStatusBarHeight = -1;
    /**
     * mTimeOfLastFrameRecorded is stamped by mScreenshotRunnable just before drawing, and this
     * field copies it on the first frame; their difference is each frame's encode timestamp and
     * the span testRecording divides by.
     */
    private long mTimeOfFirstFrameRecorded = 0;
    private long mTimeOfLastFrameRecorded = 0;
    private long mCameraStopTime = 0;
    FrameProgressInterface mFrameProgressInterface = null;
    /**
     * When set, surfaceCreated runs this instead of starting a recording.
     */
    private Runnable mAlternateCallback;
    FileObserver mFileObserver = null;
    /**
     * Makes the FileObserver start the capture thread only once per startRecording.
     */
    private boolean mKickedOffScreenRecording = false;
    /**
     * Counts interrupted frame waits in captureScreen; at 10 the capture throws.
     */
    private int mCaptureScreenFailCount = 0;
    NorvoTiaInternal mNorvoTiaInternal;
    private Bitmap mDrawingCacheBitmap = null;

    /**
     * The activity must implement CamcorderAspectRatioReadyNotifier and its application must be an
     * AndroidWebRecorder, because both casts run here. Registering as the holder's callback means
     * recording begins from surfaceCreated rather than from this constructor.
     */
    public RecordingsManager(Activity parentActivity, View recordingTarget, SurfaceHolder webcamPreviewHolder) {
        mBaseStoragePath = ApiUtils.getStoragePath(parentActivity, false);
        mParentActivity = parentActivity;
        mViewToRecord = recordingTarget;
        mCameraManager = new CameraManager(mBaseStoragePath, (CamcorderAspectRatioReadyNotifier) parentActivity, false);
        mWebcamPreviewHolder = webcamPreviewHolder;
        // Before API 11 a surface used for camera preview has to be of push-buffer type; later
        // versions set the type automatically.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            webcamPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        webcamPreviewHolder.addCallback(this);
        String prefsName = ((AndroidWebRecorder)parentActivity.getApplication()).getPrefsName();
        SharedPreferences settings = parentActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        mPixelLimit = settings.getInt("pixelLimit", mPixelLimit);
    }

    public RecordingsManager(Activity parentActivity, View recordingTarget, SurfaceHolder webcamPreviewHolder, Runnable alternateCallback) {
        this(parentActivity, recordingTarget, webcamPreviewHolder);
        mAlternateCallback = alternateCallback;
    }
    
    /**
     * Measures once and caches the result: the top of the window's visible frame is the height the
     * status bar covers. The frame size in kickoffScreenRecording and the crop in getResizedBitmap
     * both subtract it.
     */
    private int getStatusBarHeight() {
        if (mStatusBarHeight == -1) {
            Rect rect = new Rect();
            Window window = mParentActivity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            mStatusBarHeight = rect.top;
        }
        return mStatusBarHeight;
    }
    
    public boolean isRecording() {
        return mIsRecording;
    }
    
    /**
     * Opens in append mode, so each recording adds to what the file already holds.
     */
    private OutputStreamWriter makeOutputStreamWriter(File target) throws FileNotFoundException {
        return new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(target, true)));
    }
    
    /**
     * Both logs are reopened for appending at every start. The URL log gets its "timestamp state
     * url" header only when the file is new, and every later entry begins with "\n", which ends
     * that header line. The final branch opens the URL writer when the file already existed.
     */
    private void prepareOutputFiles() throws IOException {
        File touchDataFile = new File(mBaseStoragePath, "ui_events.jsv");
        if (!touchDataFile.exists()) {
            touchDataFile.createNewFile();
        }
        
        File urlDataFile = new File(mBaseStoragePath, "urls_visited.csv");
        if (!urlDataFile.exists()) {
            urlDataFile.createNewFile();
            mUrlDataFileOutputStreamWriter = makeOutputStreamWriter(urlDataFile);
            mUrlDataFileOutputStreamWriter.write("timestamp state url");
        }
        
        mTouchDataFileOutputStreamWriter = makeOutputStreamWriter(touchDataFile);
        if (mUrlDataFileOutputStreamWriter == null) {
            mUrlDataFileOutputStreamWriter = makeOutputStreamWriter(urlDataFile);
        }
    }
    
    /**
     * Blocks the caller. An earlier capture thread is stopped first. It polls every 500 ms until
     * the capture thread exists, which only happens after the webcam file's first MODIFY event,
     * then waits up to 45 s for that thread to end.
     */
    public float testRecording(int maxPixels, int frameLimit, FrameProgressInterface frameProgressInterface) throws IOException {
        
        if (mCaptureThread != null) {
            stopRecording();
            mCaptureThread = null;
        }
        
        mFrameLimit = frameLimit;
        mIsTestingHardwareConfig = true;
        
        startRecording(maxPixels, frameProgressInterface);
        
        while (mCaptureThread == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Utils.log(Utils.LogLevel.ERROR, "Unable to sleep our thread right now");
            }
        }
        
        synchronized (mCaptureThread) {
            try {
                mCaptureThread.join(45000);
            } catch (InterruptedException e) {
                Utils.log(Utils.LogLevel.ERROR, "Interrupted waiting for test recording to complete");
            }
        }
        
        // frameLimit divided by the first-to-last frame span in seconds, e.g. 20 frames over 4000
        // ms gives 20 / 4.0 = 5.0; a span of 0 gives Infinity by float division.
        return frameLimit / (getScreenRecordingDuration() / 1000f);
    }
    
    public float getPreviewAspectRatio() {
        return mCameraManager.getPreviewAspectRatio();
    }
    
    public long getScreenRecordingDuration() {
        return mTimeOfLastFrameRecorded - mTimeOfFirstFrameRecorded;
    }

    public String getStoragePath() {
        return mBaseStoragePath;
    }

    public void startRecording(int maxPixels, FrameProgressInterface frameProgressInterface) throws IOException {
        mPixelLimit = maxPixels;
        mFrameProgressInterface = frameProgressInterface;
        startRecording();
    }
    
    private void runFrameUpdate() {
        if (mFrameProgressInterface != null) {
            mFrameProgressInterface.postProgressForFrameRecorded();
        }
    }
    
    /**
     * Resets the per-recording state, then opens the logs, a new encoder and the camera recording.
     * Screen capture does not start here: it waits until the webcam file is first modified, so
     * screen frames begin only after the webcam is writing.
     */
    public void startRecording() throws IOException {
        mCancelled = false;
        mFramesRecorded = 0;
        mKickedOffScreenRecording = false;
        mRecordingCount++;
        
        prepareOutputFiles();
        
        mNorvoTiaInternal = new NorvoTiaInternal();
        mFrameStartTimeMillis = 0;
        
        mCameraManager.startRecording(mWebcamPreviewHolder, mRecordingCount);
        
        // onEvent runs on the observer's own thread, so the capture thread is created there;
        // stopWatching after the first MODIFY keeps later writes from starting a second one.
        mFileObserver = new FileObserver(getStoragePath() + mCameraManager.getRecordingFilename(null)) {

            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.MODIFY && !mKickedOffScreenRecording) {
                    mKickedOffScreenRecording = true;
                    kickoffScreenRecording();
                    stopWatching();
                }
            }
            
        };
        mFileObserver.startWatching();
    }
    
    public void setOverlayLogo(boolean overlayLogo) {
        mOverlayLogo = overlayLogo;
    }
    
    /**
     * The thread loops until it is cancelled or a test run passes the frame limit. It then
     * finishes the encoder, stops the camera and writes the closing files, in that order.
     */
    private void kickoffScreenRecording() {
        mCaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The status bar height is left out because getResizedBitmap crops it off every
                // frame.
                double aspectRatio = ((double)mViewToRecord.getWidth() / (mViewToRecord.getHeight() - getStatusBarHeight()));
                // Picks even dimensions with about mPixelLimit pixels at the view's aspect ratio.
                // For a 1080x1920 view with a 60 px bar and 196608 pixels: ratio 1080/1860 =
                // 0.5806, sqrt(196608 / 0.5806) = 581.9, so height is 580 and width is floor(580 *
                // 0.5806 / 2) * 2 = 336, giving 194880 pixels.
                int height = (int) Math.floor((Math.sqrt(mPixelLimit / aspectRatio) / 2.0)) * 2;
                int width = (int) Math.floor((height * aspectRatio / 2.0)) * 2;

                mNorvoTiaInternal.videoEncodeSetup(mBaseStoragePath + getScreenOutputFilename(), width, height, false);

                // Reused for every frame; copyPixelsToBuffer fills it from an ARGB_8888 bitmap of
                // the same size.
                byte[] array = new byte[width * height * 4]; //4 bytes per pixel (ARGB_8888)

                long previousTimestampInSeconds = 0;
                // In a test run the loop continues while mFramesRecorded is at most mFrameLimit,
                // so it stops once the count exceeds the limit.
                while (!mCancelled && (!mIsTestingHardwareConfig || (mIsTestingHardwareConfig && mFramesRecorded <= mFrameLimit))) {
                    try {
                        captureScreen(array, width, height);
                    } catch (Exception e) {
                        // The capture gives up after 10 interrupted waits
                        if (mCaptureScreenFailCount >= 10) {
                            throw e;
                        }
                        //Wait 50 milliseconds to recover and try again
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {}
                        // Skips the audit and the progress update for the failed frame.
                        continue;
                    }

                    previousTimestampInSeconds = auditRecordedVideoFrame(previousTimestampInSeconds);

                    // Progress is posted once per pass while fewer than mFrameLimit frames are
                    // encoded.
                    if (mIsTestingHardwareConfig && mFramesRecorded < mFrameLimit) {
                        runFrameUpdate();
                    }
                }
                // A later recording on this instance is a real one again
                mIsTestingHardwareConfig = false;

                // killCapture must run first, because writeFFmpegSeekOffset counts back from the
                // mCameraStopTime that killCapture sets when it stops the camera.
                killCapture();

                closeOutRecordingFiles();
            }
        });

        mCaptureThread.start();
    }
    
    private String getScreenOutputFilename() {
        return String.format(Locale.US, "/screen.webm");
    }

    /**
     * Takes one frame: it throttles, asks the UI thread to draw the view, waits for that drawing
     * on the shared monitor, then scales and encodes the result on this thread.
     */
    private void captureScreen(byte[] array, int width, int height) {
        mIsRecording = true;

        synchronized (mScreenshotRunnable) {
            if (mCurrentBmp != null) {
                if (!mCurrentBmp.isRecycled()) {
                    mCurrentBmp.recycle();
                }

                mCurrentBmp = null;
            }

            // Test runs skip the throttle, so their frames are taken back to back.
            if (!mIsTestingHardwareConfig) {
                //slow down the frames, for less CPU
                float fpsLimit = 5.2f;

                long timeSinceLastScreenshot = Utils.getTime() - mTimeOfLastFrameRecorded;
                // 1000 / 5.2 truncates to 192 ms per frame, and an open drawer on a TaskActivity
                // raises it to 495 ms, about 2 frames a second. The sleep covers what remains,
                // e.g. 192 - 150 = 42 ms if the last frame was stamped 150 ms ago.
                long timePerFrame = (long) (1000 / fpsLimit);
                if (mParentActivity.getClass() == TaskActivity.class && ((TaskActivity)mParentActivity).getDrawerOpen()) {
                    timePerFrame = 495;
                }

                if (timePerFrame > timeSinceLastScreenshot) {
                    try {
                        Thread.sleep(timePerFrame - timeSinceLastScreenshot);
                    } catch (InterruptedException e) {}
                }
            }

            // The wait below releases the monitor, which lets the runnable's synchronized block
            // run on the UI thread.
            mParentActivity.runOnUiThread(mScreenshotRunnable);

            try {
                // Loops to absorb spurious wakeups. mBitmapReady is cleared below so the next
                // frame waits for a fresh draw. stopRecording wakes it, since the UI thread that
                // would draw is then waiting for this thread to end.
                while (!mCancelled && (!mBitmapReady || mCurrentBmp == null || mCurrentBmp.isRecycled())) {
                    mScreenshotRunnable.wait();
                }
            } catch (InterruptedException e) {
                mCaptureScreenFailCount++;

                if (mCaptureScreenFailCount >= 10) {
                    throw new RuntimeException("Error capturing the screen - InterruptedException", e);
                }
            }

            mBitmapReady = false;
        }
        // After cancellation the wait can end with mCurrentBmp still null, and then no frame is
        // encoded.
        if (mCurrentBmp != null) {
            copyScreenBitmapToArray(array, width, height);
            recordArrayAsVideoFrame(array);
        }
    }

    /**
     * Draws the logo onto the full view bitmap, then crops and scales it into array; both bitmaps
     * are recycled, so mCurrentBmp cannot be used afterwards.
     */
    private void copyScreenBitmapToArray(byte[] array, int width, int height) {
        Canvas canvas = new Canvas(mCurrentBmp);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG); 
        if (mOverlayLogo) {
            Bitmap drawingCacheBitmap = getDrawingCacheBitmap();
            // Top-right corner just below the status bar, so the overlay survives the crop.
            canvas.drawBitmap(drawingCacheBitmap, (canvas.getWidth() - drawingCacheBitmap.getWidth()), getStatusBarHeight(), paint);
        }

        //resize this bitmap!
        Bitmap newBmp = getResizedBitmap(mCurrentBmp, height, width);

        // createBitmap can return its source unchanged, and that bitmap must not be recycled
        // before its pixels are copied.
        if (newBmp != mCurrentBmp) {
            mCurrentBmp.recycle();
        }

        mCurrentBmp = newBmp;

        Buffer dst = ByteBuffer.wrap(array);

        mCurrentBmp.copyPixelsToBuffer(dst);

        mCurrentBmp.recycle();
    }

    /**
     * Returns the elapsed whole seconds each time a new multiple of 10 is reached, otherwise the
     * previous value: from 0, 10.4 s gives 10, 11.2 s keeps 10, and 20.0 s gives 20.
     */
    private long auditRecordedVideoFrame(long previousTimestampInSeconds) {
        long millis = Utils.getTime() - mTimeOfFirstFrameRecorded;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        if (seconds != previousTimestampInSeconds) {
            if (seconds % 10 == 0) {
                return seconds;
            }
        }

        return previousTimestampInSeconds;
    }

    /**
     * On the first frame of a later recording, hands Utils the gap between now and the last frame
     * of the earlier recording.
     */
    private void checkOffset() {
        if (mFramesRecorded == 0) {
            if (mLastLeftOff > -1) {
                Utils.setTimeOffset(Utils.getTime() - mLastLeftOff);
            }
        }
    }

    /**
     * The frame time is the one mScreenshotRunnable stamped before drawing. The first frame sets
     * both start fields, so it is encoded at 0, and a frame stamped 192 ms later is encoded at
     * 192.
     */
    private long recordArrayAsVideoFrame(byte[] array) {

        mRecordingStop = mLastLeftOff = mTimeOfLastFrameRecorded;

        if (mFramesRecorded == 0) {
            mStartTimeMillis = mTimeOfFirstFrameRecorded = mTimeOfLastFrameRecorded;
        }

        long timestamp = mTimeOfLastFrameRecorded - mTimeOfFirstFrameRecorded;

        mNorvoTiaInternal.videoEncodeImage(array, timestamp);

        Utils.log(Utils.LogLevel.DEBUG, "Encoding frame " + mFramesRecorded + " at " + timestamp);

        mFramesRecorded++;

        return mTimeOfLastFrameRecorded;
    }

    /**
     * mCameraStopTime is taken after the encoder finishes and just before the camera stops.
     */
    private void killCapture() {

        //Finish it off
        mNorvoTiaInternal.videoEncodeCatchUp();

        mNorvoTiaInternal.videoEncodeFinish();

        mCameraStopTime = Utils.getTime();

        mCameraManager.stopRecording();
        mIsRecording = false;
    }

    /**
     * A write failure is rethrown on the capture thread before the logs are closed. Clearing the
     * writer fields after closing makes recordTouchData and the page-transition methods ignore
     * later events.
     */
    private void closeOutRecordingFiles() {
        try {
            writeRecordingStart();
            writeFFmpegSeekOffset();
        } catch (IOException e) {
            throw new RuntimeException("Error writing recording start or seek offset - IOEXception", e);
        }

        try {
            mTouchDataFileOutputStreamWriter.close();
            mUrlDataFileOutputStreamWriter.close();

            mTouchDataFileOutputStreamWriter = null;
            mUrlDataFileOutputStreamWriter = null;
        } catch (IOException e) {
            Utils.log(Utils.LogLevel.ERROR, "Error closing recording files - IOException", e);
        }
    }
    
    /**
     * Appends one line per finished recording, holding that recording's first-frame time.
     */
    private void writeRecordingStart() throws IOException {
        File recordingStartFile = new File(mBaseStoragePath, "RECORDING_START");
        if (!recordingStartFile.exists()) {
            recordingStartFile.createNewFile();
        }
        mRecordingStartFileOutputStreamWriter = makeOutputStreamWriter(recordingStartFile);
        mRecordingStartFileOutputStreamWriter.write(mTimeOfFirstFrameRecorded + "\n");
        mRecordingStartFileOutputStreamWriter.close();
    }
    
    /**
     * Estimates where the screen video starts inside the webcam video, taking the webcam start as
     * webcamDuration before mCameraStopTime. E.g. a stop at 100000, a duration of 30000 and a
     * first frame at 72000 give 72000 - 70000 = 2000. Like the start file, it gains one line per
     * recording.
     */
    private void writeFFmpegSeekOffset() throws IOException {
        long webcamDuration = getWebcamDuration();
        long seek = mTimeOfFirstFrameRecorded - (mCameraStopTime - webcamDuration);
        
        File ffmpegSeekFile = new File(getStoragePath() + "/SCREEN_WEBCAM_OFFSET");
        if (!ffmpegSeekFile.exists()) {
            ffmpegSeekFile.createNewFile();
        }
        
        OutputStreamWriter seekInfoWriter = makeOutputStreamWriter(ffmpegSeekFile);
        
        seekInfoWriter.write(seek + "\n");
        seekInfoWriter.close();
    }
    
    /**
     * Falls back to the encoder wrapper's own reading when Utils reports 0 or less.
     */
    private long getWebcamDuration() {
        long toReturn = Utils.getVideoDuration(new File(getStoragePath() + mCameraManager.getRecordingFilename(null)));
        if (toReturn <= 0) {
            toReturn = mNorvoTiaInternal.getVideoDuration(getStoragePath() + mCameraManager.getRecordingFilename(null));
        }
        return toReturn;
    }

    /**
     * Calls after the first are no-ops. It wakes the capture thread from its wait for a frame,
     * then waits at most 9001 ms for it to end, and an interrupt ends the wait early.
     */
    public void stopRecording() {
        if (!mCancelled) {
            mCancelled = true;
            synchronized (mScreenshotRunnable) {
                mScreenshotRunnable.notify();
            }
            if (mCaptureThread != null) {
                try {
                    mCaptureThread.join(9001);
                } catch (InterruptedException ie) {}
            }
            
        }
    }
    /**
     * Runs on the UI thread under the monitor captureScreen waits on. The time is stamped before
     * drawing, so each frame is dated by when its drawing began. The bitmap covers the whole view,
     * including the status bar area that getResizedBitmap later crops off.
     */
    final Runnable mScreenshotRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (mCurrentBmp != null) {
                    if (!mCurrentBmp.isRecycled()) {
                        mCurrentBmp.recycle();
                    }
                    mCurrentBmp = null;
                }
                checkOffset();

                mTimeOfLastFrameRecorded = Utils.getTime();
                
                mCurrentBmp = Bitmap.createBitmap(mViewToRecord.getWidth(), mViewToRecord.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(mCurrentBmp);
                mViewToRecord.draw(canvas);

                mBitmapReady = true;

                notify();
            }
        }
    };

    /**
     * Built once and cached. The launcher icon is scaled to a dp size chosen from the
     * screen_dimension resource, converted to pixels with rounding, and drawn onto an opaque
     * light-gray box of the same size.
     */
    public Bitmap getDrawingCacheBitmap() {
        if (mDrawingCacheBitmap == null) {
            mDrawingCacheBitmap = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.ic_launcher);

            final float scale = mParentActivity.getResources().getDisplayMetrics().density;

            int bitmapHeight;
            int bitmapWidth;

            switch(mParentActivity.getResources().getInteger(R.integer.screen_dimension)) {
            case 480:
                bitmapHeight = 48;
                bitmapWidth = 36;
                break;
            case 600:
                bitmapHeight = 52;
                bitmapWidth = 39;
                break;
            case 720:
                bitmapHeight = 56;
                bitmapWidth = 42;
                break;
            default:
                bitmapHeight = 44;
                bitmapWidth = 33;
                break;
            }

            // E.g. the default 33x44 at density 2.0: 33 * 2 + 0.5 = 66.5 truncates to 66 px wide,
            // and 44 gives 88 px high.
            int width = (int) (bitmapWidth * scale + 0.5f);
            int height = (int) (bitmapHeight * scale + 0.5f);
            
            mDrawingCacheBitmap = Bitmap.createScaledBitmap(mDrawingCacheBitmap, width, height, false);

            //Create a bitmap with the same size and set a color to the background
            Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backgroundBitmap);
            canvas.drawARGB(255, 221, 221, 221);

            //Draw the image bitmap onto the background
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            
            
            canvas.drawBitmap(mDrawingCacheBitmap, 0, 0, paint);

            mDrawingCacheBitmap = backgroundBitmap;
        }

        return mDrawingCacheBitmap;
    }

    /**
     * Takes the height before the width. Cuts the status bar rows off the top and scales the rest
     * to the target: for a 1080x1920 view with a 60 px bar, the 1080x1860 region is scaled by
     * 0.311 and 0.312 to reach 336x580.
     */
    private Bitmap getResizedBitmap(Bitmap btmp, int newHeight, int newWidth) {

        int width = btmp.getWidth();
        int height = btmp.getHeight() - getStatusBarHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BITMAP
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(btmp, 0, getStatusBarHeight(), width, height, matrix, true);
        // The encode array assumes 4 bytes per pixel, so any other config is converted.
        if (resizedBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            resizedBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        return resizedBitmap;
    }
    
    public void recordTouchData(String touchJSON) throws IOException{
        // Read once, since the capture thread nulls the writer fields when it closes the files.
        OutputStreamWriter touchDataFileOutputStreamWriter = mTouchDataFileOutputStreamWriter;
        if (touchDataFileOutputStreamWriter != null) {
            touchDataFileOutputStreamWriter.write((touchJSON + "\n").toCharArray());
        }
    }
    
    public void recordPageTransitionStart(String URL) {
        OutputStreamWriter urlDataFileOutputStreamWriter = mUrlDataFileOutputStreamWriter;
        if (urlDataFileOutputStreamWriter != null) {
            try {
                urlDataFileOutputStreamWriter.write("\n" + Utils.getTime() + " began " + URL);
            } catch (IOException e) {
                Utils.log(Utils.LogLevel.ERROR, "Error recording page transition start (URL)", e);
            }
        }
    }
    
    public void recordPageTransitionFinish(String URL) {
        OutputStreamWriter urlDataFileOutputStreamWriter = mUrlDataFileOutputStreamWriter;
        if (urlDataFileOutputStreamWriter != null) {
            try {
                urlDataFileOutputStreamWriter.write("\n" + Utils.getTime() + " finished " + URL);
            } catch (IOException e) {
                Utils.log(Utils.LogLevel.ERROR, "Error recording page transition finish (URL)", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        mCameraManager.surfaceChanged(holder, format, width, height);
    }

    /**
     * Creating the preview surface starts a recording unless an alternate callback was given, in
     * which case that callback runs instead; an IOException is rethrown unchecked.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCameraManager.surfaceCreated(holder);
        if (mAlternateCallback == null) {
            try {
                startRecording();
            } catch (IOException e) {
                throw new RuntimeException("Cannot start recording due to an IOException", e);
            }
        } else {
            mAlternateCallback.run();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraManager.surfaceDestroyed(holder);
    }
    
    /**
     * After this, any path that reaches mParentActivity, such as captureScreen,
     * getDrawingCacheBitmap or an uncached getStatusBarHeight, throws NullPointerException.
     */
    public void preventContextLeak() {
        mParentActivity = null;
    }
}
