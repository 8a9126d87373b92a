/*
 * Runs one recorded study session: a web page is shown in a WebView while the RecordingsManager
 * captures the screen, the camera and every touch, and a side drawer pages through the study's
 * tasks. onCreate wires the views, sizes the camera preview, loads the study URL, labels and
 * starts task 1, and tells the server the tasks have begun. Each Next or Skip moves
 * mCurrentTaskNum (1-based) forward through handleTaskLabeling, handleStartTask, a pager scroll
 * and the begin-button logic, in that order. On the last task the buttons are rebound so they post
 * the task completions (up to five attempts) and stop recording before opening the upload screen.
 * A pause stops recording, and on return a dialog says resuming is not supported and leads out of
 * the activity.
 */
package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class TaskActivity extends FragmentActivity
implements CamcorderAspectRatioReadyNotifier,
AlertDialogFragment.AlertDialogListener {
	/**
	 * Taken from the application in onCreate. It supplies the task count, task types, URLs and the
	 * result id used in both server calls.
	 */
	private Study mStudy;
	/**
	 * Built in onCreate with a callback that starts recording unless the resume dialog has already
	 * been shown. Touches and page transitions are logged through it, and its preview aspect ratio
	 * sizes the camera view.
	 */
	private RecordingsManager mRecordingsManager;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Filled by the generated view injector when ButterKnife.inject runs in onCreate. onPostResume
	 * passes it to UiUtils.showOverlay when no resume dialog is due.
	 */
	@InjectView(R.id.studyWillBeginOverlayView) LoadingOverlayView studyWillBeginOverlayView;
	
	/**
	 * Root view of the task layout, handed to the RecordingsManager as the view to capture.
	 */
	View mViewToRecord = null;
	/**
	 * 1-based number of the task on screen. The pager position is this minus one, and
	 * mTaskPageFragments is keyed by this number.
	 */
	private int mCurrentTaskNum = 1;
	/**
	 * Set by showHint and mHintHidden set by hideHint, so each of them runs at most once for the
	 * activity's lifetime even though every drawer close calls showHint.
	 */
	private boolean mHintShown = false;
	private boolean mHintHidden = false;
	/**
	 * True while the current task fills the drawer. Drawer slides then snap back open, the browser
	 * controls are disabled and the menu key is ignored.
	 */
	private boolean mIsFullScreen = false;
	private boolean mIsDrawerOpen = false;

	/**
	 * Credentials parsed from the user-info part of the last URL typed or loaded for a task,
	 * together with that URL's host. They are offered only to HTTP auth challenges from a host
	 * that matches case-insensitively.
	 */
	private String mHttpUsername = null;
	private String mHttpPassword = null;
	private String mHttpAuthHost = null;
	private static final String ALERT_DIALOG_TAG = "fragment_alert_dialog";
	private static final String RESUME_DIALOG_TAG = "resume_dialog";

	private CustomViewPager mTaskViewPager = null;
	private WebView mPrimaryWebView = null;
	private Button mTaskButton = null;
	private TextView mCurrentTaskTextView = null;
	private RelativeLayout mTaskDescriptionRelativeLayout = null;
	private View mPrimaryWebViewCoverView = null;
	private DrawerLayout mDrawerLayout = null;
	private RelativeLayout mTopRelativeLayout = null;
	private RelativeLayout mNavigationDrawerRelativeLayout = null;
	private RelativeLayout mSearchRelativeLayout = null;
	private LinearLayout mSkipNextLinearLayout = null;
	private LinearLayout mBeginTaskLinearLayout = null;
	private EditText mSearchEditText = null;
	private EditText mUrlEditText = null;
	private Button mSearchButton = null;
	private Button mCloseSearchButton = null;
	private Button mNextTaskButton = null;
	private Button mSkipTaskButton = null;
	private Button mBeginTaskButton = null;
	private Button mRefreshButton = null;
	private Button mBackButton = null;
	private Button mFindButton = null;
	private Button mForwardButton = null;
	/**
	 * Last search string submitted. Submitting the same string again steps to the next match
	 * instead of starting a new search.
	 */
	private String mSearchText = "";
	/**
	 * Holds the pending 3.5 s auto-hide of the hint. hideHint sets it to null, but the posted
	 * runnable still runs and is then stopped by mHintHidden.
	 */
	private Handler mHintHandler = null;
	/**
	 * Drawer height used when not full screen. It stays 0 until setTaskPagerFullScreen first
	 * computes it from the screen height.
	 */
	private int mTaskDescriptionRelativeLayoutHeight = 0;
	/**
	 * Fragments created by the pager adapter, keyed by 1-based task number. A fragment recreated
	 * by the adapter replaces the old entry, so lookups always get the latest instance.
	 */
	private SparseArray<TaskPageFragment> mTaskPageFragments = new SparseArray<TaskPageFragment>();
	/**
	 * Last logged position of each active pointer id. It is added on a down, replaced on a move
	 * that changes the position and removed on an up, and it supplies previous_position in the
	 * touch log.
	 */
	private SparseArray<FloatPoint> mPreviousXYMap = new SparseArray<FloatPoint>();
	/**
	 * Created once by getAlphaAnimationListenerForPrimaryWebViewCover and shared by every fade of
	 * the cover view.
	 */
	private Animation.AnimationListener mAlphaAnimationListenerForPrimaryWebViewCover = null;
	/**
	 * Failed completion uploads so far. FinishTasksAsyncTask stops retrying after the fifth
	 * failure.
	 */
	private int mFinishTasksAsyncTaskAttempts = 0;
	private FinishTasksAsyncTask mFinishTasksAsyncTask = null;
	private StopTask mStopTask = null;
	/**
	 * Set once the resume-not-supported dialog has been shown. From then on the recording callback
	 * does not start recording, and Back or any dialog answer leaves the activity.
	 */
	private boolean mShownResumeDialog = false;
	/**
	 * Set by onPause so that the next onPostResume shows the resume dialog.
	 */
	private boolean mShouldShowResumeDialog = false;
	/**
	 * -1 means not measured yet. getStatusBarHeight measures on first use and caches the result.
	 */
	private int mStatusBarHeight = -1;
	/**
	 * Guard in stopRecording so the manager's stop runs once, whether it is reached from onPause
	 * or from StopTask.
	 */
	boolean mStoppingRecording = false;
	
	/**
	 * The order of the steps matters. The layout must be set before ButterKnife.inject and the
	 * lookups. The manager must exist before resizeCameraPreview reads its aspect ratio.
	 * setupWebview and setupTaskButtons must run before handleTaskLabeling and handleStartTask,
	 * because those two use the URL bar, the task buttons and the text view that the setup methods
	 * look up.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires the application object to be an AndroidWebRecorder; any other type fails this
		// cast.
		mStudy = ((AndroidWebRecorder)getApplication()).getCurrentStudy();
		// Always starts at the first task, whatever the saved state holds.
		mCurrentTaskNum = 1;
		
		// The Android framework requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_task);
		
		ButterKnife.inject(this);
		
		mTopRelativeLayout = (RelativeLayout)findViewById(R.id.topRelativeLayout);
		Typefaces.overrideFonts(getApplicationContext(), mTopRelativeLayout, Typefaces.FONT_AWESOME);
		Typefaces.overrideFonts(getApplicationContext(), findViewById(R.id.drawerLayout), Typefaces.FONT_AWESOME);
		
		mViewToRecord = findViewById(R.id.task_relative_layout).getRootView();
		mSurfaceHolder = ((SurfaceView)findViewById(R.id.surface_camera)).getHolder();
		// The Runnable is the manager's start hook. It starts recording only while no resume
		// dialog has been shown, and an IOException from the start is rethrown unchecked.
		mRecordingsManager = new RecordingsManager(this, mViewToRecord,
				mSurfaceHolder, new Runnable() {
					@Override
					public void run() {
						try {
							if (!mShownResumeDialog) {
								mRecordingsManager.startRecording();
							}
						} catch (IOException e) {
							throw new RuntimeException("Can't start recording", e);
						}
					}
		});
		mTaskDescriptionRelativeLayout = (RelativeLayout)findViewById(R.id.taskDescriptionRelativeLayout);
		mPrimaryWebViewCoverView = findViewById(R.id.primaryWebViewCoverView);
		
		// Needs mRecordingsManager from above, because the preview's aspect ratio comes from it.
		resizeCameraPreview();
		
		setupWebview();
		setupTaskButtons();
		setupTaskViewPager();
		
		handleTaskLabeling();
		handleStartTask();
		
		// Tells the server the study's tasks have started. Its outcome is not used anywhere, as
		// StartTasksAsyncTask's onPostExecute is empty.
		StartTasksAsyncTask startTasksAsyncTask = new StartTasksAsyncTask();
		startTasksAsyncTask.execute();
	}

	/**
	 * Runs once the window has focus and the task button has been laid out, and shrinks the
	 * button's label to one line when its text is taller than the button.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Text height is lines times line height plus vertical padding. For example, 2 lines of 40
		// px with 10 px padding top and bottom give 100 px, which exceeds a 90 px button and
		// switches it to single-line.
		int textHeightForTaskButton = mTaskButton.getLineCount()*mTaskButton.getLineHeight()+mTaskButton.getPaddingBottom()+mTaskButton.getPaddingTop();
		if (textHeightForTaskButton > mTaskButton.getHeight() || textHeightForTaskButton > mTaskButton.getMeasuredHeight()) {
			mTaskButton.setSingleLine(true);
		}
	}
	
	/**
	 * Keeps the preview container's layout height and derives its width as height divided by the
	 * preview aspect ratio. For example, a height of 300 px and a ratio of 0.75 give a width of
	 * 400 px.
	 */
	private void resizeCameraPreview() {
		final RelativeLayout webcamPreviewSurfaceViewRelativeLayout = (RelativeLayout)findViewById(R.id.webcamPreviewSurfaceViewRelativeLayout);
        float aspectRatio = mRecordingsManager.getPreviewAspectRatio();
        
        RelativeLayout.LayoutParams webcamLP = (RelativeLayout.LayoutParams)webcamPreviewSurfaceViewRelativeLayout.getLayoutParams();
        webcamLP.width = (int)(webcamLP.height / aspectRatio);
        
        webcamPreviewSurfaceViewRelativeLayout.setLayoutParams(webcamLP);
	}
	
	/**
	 * Required by CamcorderAspectRatioReadyNotifier. Sizing is done once in resizeCameraPreview
	 * from getPreviewAspectRatio instead, so nothing happens here.
	 */
	@Override
	public void notifyCamcorderAspectRatioReady(float aspectRatio) {
	}
	
	/**
	 * While recording, logs each touch as one JSON object of the form {timestamp, touches:
	 * [{phase, position, previous_position}]}. Every path, including the early returns that log
	 * nothing, ends by passing the event on to normal dispatch, so logging never blocks input.
	 * Events with no tracked pointer, and moves that change no position, are not logged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		try {
			if (mRecordingsManager.isRecording()) {
				// MotionEvent event times use the uptime clock in milliseconds, not wall-clock
				// time.
				long timestamp = motionEvent.getEventTime();
				JsonObject outerJSON = new JsonObject();
				JsonArray touchesArray = new JsonArray();
				
				outerJSON.addProperty("timestamp", timestamp);
				
				int action = motionEvent.getAction();
				
				// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
				// whichever finger caused them.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					JsonObject touchObject = new JsonObject();
					JsonObject previous_position = new JsonObject();
					
					touchObject.addProperty("phase", "began");
					
					// The first finger uses raw screen coordinates with the status bar height
					// taken off y. For example, a rawY of 560 with a 48 px bar is logged as y =
					// 512.
					float X = motionEvent.getRawX();
					float Y = (motionEvent.getRawY() - getStatusBarHeight());
					// The point is stored and then read back, so for a began touch
					// previous_position always equals position.
					mPreviousXYMap.put(motionEvent.getPointerId(0), new FloatPoint(X, Y));
					FloatPoint previousPoint = mPreviousXYMap.get(motionEvent.getPointerId(0));
					previous_position.addProperty("x", previousPoint.X);
					previous_position.addProperty("y", previousPoint.Y);
					
					JsonObject position = new JsonObject();
					position.addProperty("x", X);
					position.addProperty("y", Y);
					
					touchObject.add("position", position);
					touchObject.add("previous_position", previous_position);
					touchesArray.add(touchObject);
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN: {
					int actionIndex = motionEvent.getActionIndex();
					JsonObject touchObject = new JsonObject();
					JsonObject previous_position = new JsonObject();
					
					touchObject.addProperty("phase", "began");
					// Extra fingers use getX and getY at the action index, which are relative to
					// the view receiving the event, and get the same status bar shift.
					float X = motionEvent.getX(actionIndex);
					float Y = (motionEvent.getY(actionIndex) - getStatusBarHeight());
					mPreviousXYMap.put(motionEvent.getPointerId(actionIndex), new FloatPoint(X, Y));
					FloatPoint previousPoint = mPreviousXYMap.get(motionEvent.getPointerId(actionIndex));
					previous_position.addProperty("x", previousPoint.X);
					previous_position.addProperty("y", previousPoint.Y);
					
					JsonObject position = new JsonObject();
					position.addProperty("x", X);
					position.addProperty("y", Y);
					
					touchObject.add("position", position);
					touchObject.add("previous_position", previous_position);
					touchesArray.add(touchObject);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// A move arriving with no tracked pointer, for example from a gesture that
					// began before recording started, is passed on without logging.
					if (mPreviousXYMap.size() == 0) {
						return super.dispatchTouchEvent(motionEvent);
					}
					
					// Adds one entry per pointer whose position changed since it was last stored.
					// Pointers that have not moved, and ids never seen in a down, are left out.
					for (int i = 0; i < motionEvent.getPointerCount(); i++) {
						JsonObject touchObject = new JsonObject();
						JsonObject previous_position = new JsonObject();
						
						touchObject.addProperty("phase", "moved");
						
						FloatPoint previousPoint = mPreviousXYMap.get(motionEvent.getPointerId(i));
						if (previousPoint != null) {
							float X = motionEvent.getX(i);
							float Y = (motionEvent.getY(i) - getStatusBarHeight());
							previous_position.addProperty("x", previousPoint.X);
							previous_position.addProperty("y", previousPoint.Y);
							
							// For example, a pointer stored at (100, 200) and now at (100, 205) is
							// logged with previous (100, 200) and position (100, 205), and (100,
							// 205) becomes its stored point.
							if (previousPoint.X != X || previousPoint.Y != Y) {
								mPreviousXYMap.put(motionEvent.getPointerId(i), new FloatPoint(X, Y));
								
								JsonObject position = new JsonObject();
								position.addProperty("x", X);
								position.addProperty("y", Y);
								
								touchObject.add("position", position);
								touchObject.add("previous_position", previous_position);
								touchesArray.add(touchObject);
							}
						}
					}
					
					// A move in which no pointer changed position produces no record.
					if (touchesArray.size() == 0) {
						return super.dispatchTouchEvent(motionEvent);
					}
					
					break;
				}
				// The last finger lifting, or a cancelled gesture, logs only the pointer at index
				// 0, using raw coordinates, and removes its id from the map. Any other ids still
				// in the map stay there.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					if (mPreviousXYMap.size() == 0) {
						return super.dispatchTouchEvent(motionEvent);
					}
					
					JsonObject touchObject = new JsonObject();
					JsonObject previous_position = new JsonObject();
					
					touchObject.addProperty("phase", "ended");
					
					FloatPoint previousPoint = mPreviousXYMap.get(motionEvent.getPointerId(0));
					if (previousPoint != null) {
						previous_position.addProperty("x", previousPoint.X);
						previous_position.addProperty("y", previousPoint.Y);
						
						JsonObject position = new JsonObject();
						position.addProperty("x", motionEvent.getRawX());
						position.addProperty("y", (motionEvent.getRawY() - getStatusBarHeight()));
						
						touchObject.add("position", position);
						touchObject.add("previous_position", previous_position);
						touchesArray.add(touchObject);
						
						mPreviousXYMap.remove(motionEvent.getPointerId(0));
					}
					
					break;
				}
				// A finger other than the last one lifting is logged at its action index, and its
				// id is removed from the map.
				case MotionEvent.ACTION_POINTER_UP: {
					if (mPreviousXYMap.size() == 0) {
						return super.dispatchTouchEvent(motionEvent);
					}
					
					int actionIndex = motionEvent.getActionIndex();
					JsonObject touchObject = new JsonObject();
					JsonObject previous_position = new JsonObject();
					
					touchObject.addProperty("phase", "ended");
					FloatPoint previousPoint = mPreviousXYMap.get(motionEvent.getPointerId(actionIndex));
					if (previousPoint != null) {
						previous_position.addProperty("x", previousPoint.X);
						previous_position.addProperty("y", previousPoint.Y);
						
						JsonObject position = new JsonObject();
						position.addProperty("x", motionEvent.getX(actionIndex));
						position.addProperty("y", (motionEvent.getY(actionIndex) - getStatusBarHeight()));
						
						touchObject.add("position", position);
						touchObject.add("previous_position", previous_position);
						touchesArray.add(touchObject);
						
						mPreviousXYMap.remove(motionEvent.getPointerId(actionIndex));
					}
					
					break;
				}
				}
				
				// For example, the result is
				// {"timestamp":123456,"touches":[{"phase":"began","position":{"x":50.0,"y":512.0},"previous_position":{"x":50.0,"y":512.0}}]}.
				outerJSON.add("touches", touchesArray);
				
				// An IOException from writing the touch data is logged below, and the event is
				// still dispatched.
				mRecordingsManager.recordTouchData(outerJSON.toString());
			}
		} catch (IOException e) {
			Utils.log(Utils.LogLevel.ERROR, "Error dispatching touch event or recording touch data - IOException", e);
		}
		
		return super.dispatchTouchEvent(motionEvent);
	}
	
	/**
	 * Draws a speech-bubble background into a bitmap sized from the hint text view. The bitmap
	 * holds a shadow rectangle shifted down by shadowOffset, the bubble rectangle above it, and a
	 * triangle along the top edge whose tip sits at half the task button's width, so the bubble
	 * points at that button. It then fades the hint in over 500 ms and schedules hideHint after
	 * 3500 ms. It relies on the hint view and the task button already having their laid-out sizes.
	 */
	@SuppressLint("NewApi")
	private void showHint() {
		if (mHintShown == true) {
			return;
		}
		
		mHintShown = true;
		final TextView hintTextView = (TextView)findViewById(R.id.hintTextView);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

		float dpi = (float)displayMetrics.densityDpi;
		boolean isTablet = UiUtils.isTablet(this);
		int shadowOffset = UiUtils.dpToPx((isTablet ? 1.5f : 1f), dpi);
		int triangleHeight = UiUtils.dpToPx((isTablet ? 14f : 10f));
		
		int widthOfTaskButton = mTaskButton.getWidth();
		
		int width = hintTextView.getWidth();
		// The bitmap is the text width plus 6 dp (10 dp on tablets) wide, and the text height plus
		// the triangle plus the shadow offset tall.
		Bitmap hintBitmap = Bitmap.createBitmap((width + UiUtils.dpToPx(((isTablet) ? 10f : 6f))), ((hintTextView.getHeight() + triangleHeight) + shadowOffset), Bitmap.Config.ARGB_8888);
		Canvas hintCanvas = new Canvas(hintBitmap);

		/* Shadow for visual appeal */
		Paint hintPaint = new Paint();
		hintPaint.setColor(getResources().getColor(R.color.hintBackgroundShadow));
		hintPaint.setStyle(Paint.Style.FILL);
		hintPaint.setAntiAlias(true);
		int fourDpInPx = UiUtils.dpToPx(4f);
		// The shadow spans from triangleHeight + shadowOffset down to the bottom, and the bubble
		// from triangleHeight down to bottom - shadowOffset, so a band of shadowOffset px of
		// shadow shows below the bubble.
		RectF shadowRectF = new RectF(0, (triangleHeight + shadowOffset), hintBitmap.getWidth(), hintBitmap.getHeight());
		hintCanvas.drawRoundRect(shadowRectF, fourDpInPx, fourDpInPx, hintPaint);

		hintPaint.setColor(getResources().getColor(R.color.hintBackground));
		RectF backgroundRectF = new RectF(0, triangleHeight, hintBitmap.getWidth(), (hintBitmap.getHeight() - shadowOffset));
		hintCanvas.drawRoundRect(backgroundRectF, fourDpInPx, fourDpInPx, hintPaint);

		Path hintPath = new Path();
		int oneDpInPx = UiUtils.dpToPx(1f);
		// For example, with a 120 px wide task button the triangle's base runs from x = 30 to x =
		// 90 at y = triangleHeight, with its tip at x = 60, y = 0, each shifted left by one dp.
		hintPath.moveTo((widthOfTaskButton / 4f) - oneDpInPx, triangleHeight); // Top of triangle (left)
		hintPath.lineTo((widthOfTaskButton / 2f) - oneDpInPx, 0f); // Top of triangle (middle)
		hintPath.lineTo((widthOfTaskButton / 4f * 3f) - oneDpInPx, triangleHeight); // Top of triangle (right)
		hintPath.close();
		// The paint still carries the bubble colour, so the triangle merges with the bubble.
		hintCanvas.drawPath(hintPath, hintPaint);

		Drawable hintDrawable = new BitmapDrawable(getResources(), hintBitmap);
		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			hintTextView.setBackground(hintDrawable);
		} else {
			hintTextView.setBackgroundDrawable(hintDrawable);
		}

		hintTextView.setTextSize(((isTablet) ? 20f : 16f));
		// The top padding (17 dp on phones, 22 dp on tablets) is larger than the triangle height
		// (10 dp or 14 dp), so the text starts below the triangle.
		hintTextView.setPadding(UiUtils.dpToPx((isTablet ? 19f : 16f)), UiUtils.dpToPx((isTablet ? 22f : 17f)), UiUtils.dpToPx((isTablet ? 11f : 5f)), UiUtils.dpToPx((isTablet ? 10f : 7f)));
		hintTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideHint();
			}
		});

		hintTextView.setVisibility(View.VISIBLE);
		Animation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		hintTextView.startAnimation(alphaAnimation);
		
		// Both a tap on the hint and this timeout call hideHint, and whichever comes second finds
		// mHintHidden set and returns.
		mHintHandler = new Handler();
		mHintHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hideHint();
			}
		}, 3500L);
	}
	
	/**
	 * Fades the hint out over 500 ms. At the end it sets the hint GONE and clears the animation,
	 * because fillAfter would otherwise keep the zero-alpha transform applied to the view.
	 */
	private void hideHint() {
		if (mHintHidden == true) {
			return;
		}
		
		mHintHidden = true;
		mHintHandler = null;
		final TextView hintTextView = (TextView)findViewById(R.id.hintTextView);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// empty
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hintTextView.setVisibility(View.GONE);
				hintTextView.clearAnimation();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// empty
			}
		});

		hintTextView.startAnimation(alphaAnimation);
	}

	/**
	 * Wires the browser half of the screen: the drawer and its back, forward and find buttons, the
	 * URL bar, the find-in-page bar, and the progress bar with its refresh/stop toggle. The study
	 * URL is loaded last, after both WebView clients are installed, so its first page events are
	 * recorded.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@SuppressWarnings("deprecation")
	private void setupWebview() {
		mPrimaryWebView = (WebView) findViewById(R.id.primaryWebView);
		mPrimaryWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.overlayProgressBar);

		mRefreshButton = (Button) findViewById(R.id.refreshButton);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPrimaryWebView.reload();
			}
		});
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.scrim));
		// The drawer starts open, so the first task is visible before the page.
		mDrawerLayout.openDrawer(Gravity.START);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// In full-screen mode any slide is undone by reopening the drawer, and a toast
				// explains why.
				if (mIsFullScreen == true) {
					mDrawerLayout.openDrawer(Gravity.START);

					UiUtils.toast(TaskActivity.this, getString(R.string.full_screen_task_text), Toast.LENGTH_SHORT);
				}
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
				// empty
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				mIsDrawerOpen = true;
				hideHint();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				mIsDrawerOpen = false;
				// Closing the drawer always brings back Skip and Next in place of Begin, and
				// triggers the one-time hint.
				mSkipNextLinearLayout.setVisibility(View.VISIBLE);
				mBeginTaskLinearLayout.setVisibility(View.GONE);
				showHint();
			}
		});
		
		mNavigationDrawerRelativeLayout = (RelativeLayout) findViewById(R.id.navigationDrawerRelativeLayout);
		// A touch on this layout closes the drawer and is consumed.
		mNavigationDrawerRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDrawerLayout.closeDrawer(Gravity.START);
				return true;
			}
		});
		
		mBackButton = (Button)findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(Gravity.START);
				if (mPrimaryWebView.canGoBack()) {
					mPrimaryWebView.goBack();
				}
			}
		});
		
		mForwardButton = (Button)findViewById(R.id.forwardButton);
		mForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(Gravity.START);
				if (mPrimaryWebView.canGoForward()) {
					mPrimaryWebView.goForward();
				}
			}
		});
		
		mFindButton = (Button)findViewById(R.id.findButton);
		mFindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(Gravity.START);
				onSearchRequested();
			}
		});
		
		mUrlEditText = (EditText) findViewById(R.id.urlEditText);
		mUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Whitespace is turned into %20; for example, "my page.html" becomes
				// "my%20page.html".
				String guessedUrl = mUrlEditText.getText().toString().replaceAll("\\s", "%20");
				
				try {
					URL guessedUrlObj = new URL(guessedUrl);
					String[] userInfos = guessedUrlObj.getUserInfo().split(":");
					if (userInfos.length > 0) {
						String username = userInfos[0];
						String password = userInfos.length > 1 ? userInfos[1] : "";
						mHttpAuthHost = guessedUrlObj.getHost();
						mHttpUsername = username;
						mHttpPassword = password;
					}
				} catch (Exception ex) {
					// empty
				}
				
				// Text that is not a valid URL, such as a bare host, goes through
				// URLUtil.guessUrl, which supplies a scheme.
				if (URLUtil.isValidUrl(guessedUrl) == false) {
					guessedUrl = URLUtil.guessUrl(guessedUrl);
				}
				
				mPrimaryWebView.loadUrl(guessedUrl);
				mUrlEditText.setText(guessedUrl);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// This toggles the soft keyboard rather than only hiding it.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				mUrlEditText.clearFocus();
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
		    	
		        return true;
		    }
		});
		// On focus, ReverseInterpolator turns the 1→0 animation into a fade-in of the cover over
		// the page. On blur, the cover fades out with deceleration, and the cursor moves to the
		// start so the beginning of the URL is shown.
		mUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Interpolator interpolator = null;
				if (hasFocus) {
					interpolator = new ReverseInterpolator();
				} else {
					interpolator = new DecelerateInterpolator();
					mUrlEditText.setSelection(0);
				}
				
				AlphaAnimation alphaAnimation = getAlphaAnimation(1f, 0f, 150, true, interpolator);
				alphaAnimation.setAnimationListener(getAlphaAnimationListenerForPrimaryWebViewCover());
				mPrimaryWebViewCoverView.startAnimation(alphaAnimation);
			}
		});
		
		mPrimaryWebView.setWebViewClient(new WebViewClient() {
			private void toggleBackForwardButtons(WebView view) {
				if (view.canGoBack() == true) {
					mBackButton.setEnabled(true);
				} else {
					mBackButton.setEnabled(false);
				}
				
				if (view.canGoForward() == true) {
					mForwardButton.setEnabled(true);
				} else {
					mForwardButton.setEnabled(false);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	    // Returning false keeps every link inside this WebView instead of handing it to
	    	    // another app.
	    	    return false;
	    	}
			
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
		    	mUrlEditText.setText(url);
		    	toggleBackForwardButtons(view);
		    	// Each navigation is logged at its start and at its finish, and the URL bar and
		    	// the back/forward buttons follow the page.
		    	mRecordingsManager.recordPageTransitionStart(url);
		    }
		    
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	toggleBackForwardButtons(view);
		    	mRecordingsManager.recordPageTransitionFinish(url);
		    }
		    
		    @Override
		    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		    	// Saved credentials are offered only when the challenging host equals
		    	// mHttpAuthHost, ignoring case. Any other challenge falls back to the default
		    	// WebViewClient handling.
		    	if (mHttpUsername != null && host != null && mHttpAuthHost != null
		    			&& host.equalsIgnoreCase(mHttpAuthHost)) {
		    		handler.proceed(mHttpUsername, mHttpPassword);
		    	} else {
		    		super.onReceivedHttpAuthRequest(view, handler, host, realm);
		    	}
	    	}
	    });
	    
		WebSettings webSettings = mPrimaryWebView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// LOAD_NO_CACHE makes every load go to the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mPrimaryWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Cancels a pending fade-out so that a new load shows the bar again at once.
				progressBar.clearAnimation();
				if (progressBar.getVisibility() == View.INVISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				
				progressBar.setProgress(progress);

				// At 100 % the bar fades out after a 500 ms delay over 750 ms, and the button
				// reverts to Refresh. Below 100 % the button turns into Stop, but only if it
				// currently reads Refresh, so its listener is not rebound on every progress tick.
				if (progress == 100) {
					AlphaAnimation fadeOutAlphaAnimation = new AlphaAnimation(1.0f,0.0f);
					fadeOutAlphaAnimation.setInterpolator(new DecelerateInterpolator());
					fadeOutAlphaAnimation.setStartOffset(500);
					fadeOutAlphaAnimation.setDuration(750);
					fadeOutAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// empty
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							progressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							// empty
						}
					});

					progressBar.startAnimation(fadeOutAlphaAnimation);
					
					mRefreshButton.setText(getString(R.string.button_text_refresh));
					mRefreshButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPrimaryWebView.reload();
						}
					});
				} else {
					if (getString(R.string.button_text_refresh).equals(mRefreshButton.getText())) {
						mRefreshButton.setText(getString(R.string.button_text_stop));
						mRefreshButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mPrimaryWebView.stopLoading();
							}
						});
					}
				}
		     }
		});
		
		mSearchRelativeLayout = (RelativeLayout)findViewById(R.id.searchRelativeLayout);
		mSearchEditText = (EditText)findViewById(R.id.searchEditText);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// The keyboard's action key in the search field works like the search button.
		    	mSearchButton.performClick();
		        return true;
		    }
		});
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the search field closes the whole search bar.
				if (hasFocus == false) {
					mCloseSearchButton.performClick();
				}
		    }
		});
		
		mSearchButton = (Button)findViewById(R.id.searchButton);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchString = "";
				
				try {
					searchString = mSearchEditText.getText().toString();
				} catch (NullPointerException ex) {
					// empty
				}
				
				// An empty search is ignored. findAllAsync exists from API 16; older versions use
				// findAll.
				if (searchString.isEmpty() == false) {
					if (mSearchText.equals(searchString)) {
						mPrimaryWebView.findNext(true);
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mPrimaryWebView.findAllAsync(searchString);
						} else {
							mPrimaryWebView.findAll(searchString);
						}
						mSearchText = searchString;
					}
				}
			}
		});
		
		mCloseSearchButton = (Button)findViewById(R.id.closeSearchButton);
		mCloseSearchButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				mSearchRelativeLayout.setVisibility(View.GONE);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
				
				// Resetting mSearchText means the next search starts a new find instead of
				// stepping with findNext.
				mSearchText = "";
				
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					mPrimaryWebView.findAllAsync(mSearchText);
				} else {
					mPrimaryWebView.findAll(mSearchText);
				}
			}
		});

		mPrimaryWebView.loadUrl(mStudy.getUrl());
	}

	/**
	 * Creates, once, the listener shared by the cover's fade-in and fade-out. Both animations run
	 * alpha 1→0, so the listener tells them apart by the interpolator class. On a fade-in start,
	 * the cover is shown and swallows touches, sending focus back to the WebView and hiding the
	 * keyboard; that blur then starts the fade-out. When the fade-out ends, the cover is hidden
	 * and lets touches through again.
	 */
	private Animation.AnimationListener getAlphaAnimationListenerForPrimaryWebViewCover() {
		if (mAlphaAnimationListenerForPrimaryWebViewCover == null) {
			mAlphaAnimationListenerForPrimaryWebViewCover = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (ReverseInterpolator.class.isInstance(animation.getInterpolator())) {
						mPrimaryWebViewCoverView.setVisibility(View.VISIBLE);
						mPrimaryWebViewCoverView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								mPrimaryWebView.requestFocus();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(findViewById(R.id.urlEditText).getWindowToken(), 0);
								return true;
							}
						});
					}
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (ReverseInterpolator.class.isInstance(animation.getInterpolator()) == false) {
						mPrimaryWebViewCoverView.setVisibility(View.GONE);
						mPrimaryWebViewCoverView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return false;
							}
						});
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// empty
				}
			};
		}

		return mAlphaAnimationListenerForPrimaryWebViewCover;
	}
	
	/**
	 * Builds an alpha animation from the given values; used for the URL bar's cover fades.
	 */
	private AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, int duration, boolean fillAfter, Interpolator interpolator) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setInterpolator(interpolator);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setFillAfter(fillAfter);
		
		return alphaAnimation;
	}
	
	/**
	 * Looks up the task buttons and binds them. Begin, for full-screen or SpeakingTask tasks,
	 * cross-fades from Begin to Skip/Next over 400 ms and disables itself while the fade runs. For
	 * other tasks it only closes the drawer, and the drawer listener then swaps in Skip/Next. Next
	 * advances only once the current fragment reports a ready response. These Next and Skip
	 * listeners are replaced on the last task by handleTaskLabeling.
	 */
	private void setupTaskButtons() {
		mSkipNextLinearLayout = (LinearLayout)findViewById(R.id.skipNextLinearLayout);
		mBeginTaskLinearLayout = (LinearLayout)findViewById(R.id.beginTaskLinearLayout);
		mBeginTaskButton = (Button)findViewById(R.id.beginTaskButton);
		mBeginTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsFullScreen == true || "SpeakingTask".equals(mStudy.getTask(mCurrentTaskNum).getType())) {
					// Fade animation
					Animation skipNextAnimation = new AlphaAnimation(0, 1);
					skipNextAnimation.setDuration(400);
					Animation beginTaskAnimation = new AlphaAnimation(1, 0);
					beginTaskAnimation.setDuration(400);
		            
					mSkipNextLinearLayout.setVisibility(View.VISIBLE);
					beginTaskAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							mBeginTaskButton.setEnabled(false);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							// empty
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mBeginTaskLinearLayout.setVisibility(View.GONE);
							mBeginTaskButton.setEnabled(true);
						}
					});
					
					// Starting animation
					mSkipNextLinearLayout.startAnimation(skipNextAnimation);
					mBeginTaskLinearLayout.startAnimation(beginTaskAnimation);
				} else {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
			}
		});
		
		mNextTaskButton = (Button)findViewById(R.id.nextTaskButton);
		mNextTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskPageFragment currentTaskPageFragment = mTaskPageFragments.get(mCurrentTaskNum);

				if (currentTaskPageFragment != null && currentTaskPageFragment.isResponseReady()) {
					// Focus moves onto the button while handleNextTask reads the response, taking
					// it away from any field in the task page, and is released afterwards together
					// with the keyboard.
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					handleNextTask();
					v.clearFocus();
					v.setFocusable(false);
					v.setFocusableInTouchMode(false);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		mSkipTaskButton = (Button)findViewById(R.id.skipTaskButton);
		mSkipTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSkipTask();
			}
		});
		
		mTaskButton = (Button)findViewById(R.id.taskButton);
		mCurrentTaskTextView = (TextView) findViewById(R.id.currentTaskTextView);
		
		// The description area and the task button both toggle the drawer.
		mTaskDescriptionRelativeLayout.setOnClickListener(new TaskDrawerOnClickListener());
		mTaskButton.setOnClickListener(new TaskDrawerOnClickListener());
		
		// A first task that is neither SpeakingTask nor DoingTask shows Skip/Next at once and gets
		// the short disable from handleShowBeginTaskButton(1).
		if (!"SpeakingTask".equals(mStudy.getTask(1).getType()) && !"DoingTask".equals(mStudy.getTask(1).getType())) {
			mSkipNextLinearLayout.setVisibility(View.VISIBLE);
			mBeginTaskLinearLayout.setVisibility(View.GONE);
			handleShowBeginTaskButton(1);
		}
		
		if ("SpeakingTask".equals(mStudy.getTask(1).getType())) {
			mBeginTaskButton.setText(getString(R.string.button_text_begin_speaking));
		} else {
			mBeginTaskButton.setText(getString(R.string.button_text_begin_task));
		}
	}

	/**
	 * The adapter builds task fragments on demand from the fragment manager; page p shows task p +
	 * 1.
	 */
	private void setupTaskViewPager() {
		mTaskViewPager = (CustomViewPager) findViewById(R.id.taskViewPager);

		TaskViewPagerAdapter taskViewPagerAdapter = new TaskViewPagerAdapter(getSupportFragmentManager());
		mTaskViewPager.setAdapter(taskViewPagerAdapter);
	}
	
	/**
	 * Full screen locks the drawer open, disables the task button, URL bar and refresh, hides
	 * back, find and forward, and lets the task area fill the height on an opaque background.
	 * Otherwise everything is restored and the task area returns to its cached height.
	 */
	private void setTaskPagerFullScreen(boolean full) {
		if (mTaskDescriptionRelativeLayoutHeight <= 0) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int screenHeight = displayMetrics.heightPixels;
			// Two thirds of the screen height minus the top bar. For example, 1920 px with a 96 px
			// bar gives (1920 / 3) * 2 - 96 = 1184 px, using integer division.
			mTaskDescriptionRelativeLayoutHeight = ((screenHeight / 3) * 2) - (int)getResources().getDimension(R.dimen.task_top_bar_height);
		}
		
		if (full) {
			mIsFullScreen = true;
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			mDrawerLayout.setFocusableInTouchMode(false);
			mDrawerLayout.setFocusable(false);
			mTaskButton.setEnabled(false);
			mUrlEditText.setEnabled(false);
			mRefreshButton.setEnabled(false);
			mBackButton.setVisibility(View.GONE);
			mFindButton.setVisibility(View.GONE);
			mForwardButton.setVisibility(View.GONE);
			mTaskDescriptionRelativeLayout.setBackgroundResource(R.color.taskDrawerBackgroundOpaque);
			setTaskDescriptionRelativeLayoutHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			mIsFullScreen = false;
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mDrawerLayout.setFocusable(true);
			mDrawerLayout.setFocusableInTouchMode(true);
			mTaskButton.setEnabled(true);
			mUrlEditText.setEnabled(true);
			mRefreshButton.setEnabled(true);
			mBackButton.setVisibility(View.VISIBLE);
			mFindButton.setVisibility(View.VISIBLE);
			mForwardButton.setVisibility(View.VISIBLE);
			mTaskDescriptionRelativeLayout.setBackgroundResource(R.color.taskDrawerBackground);
			setTaskDescriptionRelativeLayoutHeight(mTaskDescriptionRelativeLayoutHeight);
		}
	}
	
	private void setTaskDescriptionRelativeLayoutHeight(int height) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTaskDescriptionRelativeLayout.getLayoutParams();
		lp.height = height;
		
		mTaskDescriptionRelativeLayout.setLayoutParams(lp);
	}
	
	/**
	 * Does nothing past the last task. Otherwise it starts the current task, and turns full screen
	 * on for tasks flagged fullscreen or of type TypingTask and off for all others. A new page is
	 * loaded only when the rules below pick a URL.
	 */
	public void handleStartTask() {
		if (mCurrentTaskNum <= mStudy.getNumTasks()) {
			Task task = mStudy.getTask(mCurrentTaskNum);
			task.start();
			
			setTaskPagerFullScreen(mStudy.getTask(mCurrentTaskNum).isFullscreen()
					|| mStudy.getTask(mCurrentTaskNum).getType().equals("TypingTask"));

			// For example, with stimulus ids 3, 3 and 5, task 2 keeps the page left by task 1, and
			// task 3 loads stimulus 5's URL. A task with id -1 loads its own URL, and nothing is
			// loaded if that URL is null.
			String urlToLoad = null;
			// Task 1 with a stimulus loads nothing here, so the study URL loaded in setupWebview
			// stays. Later tasks with a stimulus reload only when their stimulus id differs from the
			// previous task's. A negative id means no stimulus, and the task URL is used instead.
			if ((1 < mCurrentTaskNum) && (mStudy.getTask(mCurrentTaskNum).getStimulusId() >= 0) && ((mStudy.getTask(mCurrentTaskNum).getStimulusId()) != (mStudy.getTask(mCurrentTaskNum - 1).getStimulusId()))) {
				// This task uses a different stimulus than the previous task.
				urlToLoad = mStudy.getStimulusById(mStudy.getTask(mCurrentTaskNum).getStimulusId()).getUrl();
			} else if (mStudy.getTask(mCurrentTaskNum).getStimulusId() < 0) {
				// This task does not have a stimulus, so attempt to use the task's URL instead.
				urlToLoad = mStudy.getTask(mCurrentTaskNum).getUrl();
			}

			if (urlToLoad != null) {
				String guessedUrl = urlToLoad;
				guessedUrl = guessedUrl.replaceAll("\\s", "%20");
				
				try {
					// Credentials are parsed the same way as for a typed URL, so an auth challenge
					// from this task's host is answered automatically.
					URL guessedUrlObj = new URL(guessedUrl);
					String[] userInfos = guessedUrlObj.getUserInfo().split(":");
					if (userInfos.length > 0) {
						String username = userInfos[0];
						String password = userInfos.length > 1 ? userInfos[1] : "";
						mHttpAuthHost = guessedUrlObj.getHost();
						mHttpUsername = username;
						mHttpPassword = password;
					}
				} catch (Exception ex) {
					// empty
				}
				
				if (URLUtil.isValidUrl(guessedUrl) == false) {
					guessedUrl = URLUtil.guessUrl(guessedUrl);
				}
				
				mPrimaryWebView.loadUrl(guessedUrl);
				// The URL bar shows the address actually loaded.
				mUrlEditText.setText(guessedUrl);
			}
		}
	}
	
	/**
	 * Only reached before the last task, since handleTaskLabeling rebinds Skip on the last task.
	 * It keeps the page's randomization order when there is one, marks the task skipped, then
	 * relabels, starts the next task, scrolls the pager and updates the Begin/Next buttons.
	 */
	public void handleSkipTask() {
		if (mCurrentTaskNum <= mStudy.getNumTasks()) {
			// Looked up by 1-based task number, the key the pager adapter stores under.
			TaskPageFragment currentTaskPageFragment = mTaskPageFragments.get(mCurrentTaskNum);
			TaskPage currentTaskPage = currentTaskPageFragment.getTaskPage();
			
			Task currentTask = mStudy.getTask(mCurrentTaskNum);
			if (currentTaskPage instanceof RandomizedTaskPage) {
				currentTask.setRandomizationOrder(((RandomizedTaskPage) currentTaskPage).getRandomizationOrder());
			}
			currentTask.skip();
			
			mCurrentTaskNum++;
			handleTaskLabeling();
			handleStartTask();
			handleBringUpNextTask();
			handleShowBeginTaskButton(mCurrentTaskNum);
		}
	}

	/**
	 * Handles the events (UI changes and task logic) that should occur when the next task button 
	 * is pressed.
	 */
	public void handleNextTask() {
		// The task is finished before its response is stored. After the counter moves on, the next
		// task is started and scrolled to only while one remains; the labels and the Begin/Next
		// buttons are updated either way.
		if (mCurrentTaskNum <= mStudy.getNumTasks()) {
			Task currentTask = mStudy.getTask(mCurrentTaskNum);
			currentTask.finish();
			TaskPageFragment currentTaskPageFragment = mTaskPageFragments.get(mCurrentTaskNum);
			currentTask.setCompletionBody(currentTaskPageFragment.getResponse());
			
			TaskPage currentTaskPage = currentTaskPageFragment.getTaskPage();
			if (currentTaskPage instanceof RandomizedTaskPage) {
				currentTask.setRandomizationOrder(((RandomizedTaskPage) currentTaskPage).getRandomizationOrder());
			}
			
			mCurrentTaskNum++;
			handleTaskLabeling();
			
			if (mCurrentTaskNum <= mStudy.getNumTasks()) {
				handleStartTask();
				handleBringUpNextTask();
			}
			
			handleShowBeginTaskButton(mCurrentTaskNum);
		}
	}
	
	/**
	 * Handles the showing and hiding of the buttons "next" and "begin_task".
	 * 
	 * @param taskPosition the 1-based number of the task being shown
	 */
	private void handleShowBeginTaskButton(int taskPosition) {
		// Speaking and Doing tasks hide Skip/Next behind a Begin button labelled for their type.
		// Every other task, and any position past the end, keeps Skip/Next but disables both for
		// 1500 ms, re-enabled by a runnable posted on their layout.
		if ((taskPosition <= mStudy.getNumTasks()) &&
				("SpeakingTask".equals(mStudy.getTask(taskPosition).getType()) ||
				"DoingTask".equals(mStudy.getTask(taskPosition).getType()))) {
			mSkipNextLinearLayout.setVisibility(View.GONE);
			
			if ("SpeakingTask".equals(mStudy.getTask(taskPosition).getType())) {
				mBeginTaskButton.setText(getString(R.string.button_text_begin_speaking));
			} else {
				mBeginTaskButton.setText(getString(R.string.button_text_begin_task));
			}
			mBeginTaskLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mSkipTaskButton.setEnabled(false);
			mNextTaskButton.setEnabled(false);
			mSkipNextLinearLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSkipTaskButton.setEnabled(true);
					mNextTaskButton.setEnabled(true);
				}
			}, 1500);
		}
	}
	
	private void handleBringUpNextTask() {
		mTaskViewPager.setScrollDurationFactor(4);	// Make for a nice slow scrolling UX
		// Moves the pager one page on, matching the increment of mCurrentTaskNum.
		mTaskViewPager.setCurrentItem(mTaskViewPager.getCurrentItem() + 1);
		mTaskViewPager.setScrollDurationFactor(1);	// Reset for future scrolling calls to use the default value	
	}
	
	/**
	 * Handles the labeling of the current and total tasks.
	 */
	private void handleTaskLabeling() {
		int numTasks = mStudy.getNumTasks();
		
		if (mCurrentTaskNum > numTasks) {
			mCurrentTaskNum = numTasks;	// Just a bit of a safety net. This shouldn't happen.
		}
		
		mCurrentTaskTextView.setText(getString(R.string.current_task) + " [" + mCurrentTaskNum + "/" + numTasks + "]");
		mTaskButton.setText(getString(R.string.button_text_task) + "\n" + mCurrentTaskNum + "/" + numTasks);
		
		/*
		 * Check to see if we are on the final task. If we are, there are some minor changes
		 * that need to be made before moving on.
		 */
		if (mCurrentTaskNum == numTasks) {
			mNextTaskButton.setText(getString(R.string.button_text_done));
			mNextTaskButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskPageFragment currentTaskPageFragment = mTaskPageFragments.get(mCurrentTaskNum);
					
					if (currentTaskPageFragment != null && currentTaskPageFragment.isResponseReady()) {
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						v.requestFocus();
						finishOrSkipLastTask(true);
						v.clearFocus();
						v.setFocusable(false);
						v.setFocusableInTouchMode(false);

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});
			
			mSkipTaskButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					finishOrSkipLastTask(false);
					v.clearFocus();
					v.setFocusable(false);
					v.setFocusableInTouchMode(false);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});
		}
	}
	
	/**
	 * Closes the last task as finished, with its response, or as skipped, and saves its
	 * randomization order. It then sets task 1's start time to the recording start when that is
	 * earlier than task 1's end time, and otherwise to one millisecond before that end; for
	 * example, an end of 5000 and a recording start of 1000 give 1000, while an end of 900 gives
	 * 899. Finally it launches the completion upload and the recording stop.
	 */
	@SuppressLint("NewApi")
	private void finishOrSkipLastTask(boolean finish) {
		Task lastTask = mStudy.getTask(mCurrentTaskNum);
		TaskPageFragment currentTaskPageFragment = mTaskPageFragments.get(mCurrentTaskNum);
		TaskPage currentTaskPage = currentTaskPageFragment.getTaskPage();
		
		if (finish) {
			lastTask.finish();
			lastTask.setCompletionBody(currentTaskPageFragment.getResponse());
		} else {
			lastTask.skip();
		}
		
		if (currentTaskPage instanceof RandomizedTaskPage) {
			lastTask.setRandomizationOrder(((RandomizedTaskPage)currentTaskPage).getRandomizationOrder());
		}
		
		/*
		 * This is a hack to ensure that our start-time is always before our end-time.
		 */
		mStudy.getTask(1).setStartTime((mStudy.getTask(1).getEndTime() > mRecordingsManager.mStartTimeMillis ? mRecordingsManager.mStartTimeMillis : mStudy.getTask(1).getEndTime() - 1));
		
		mFinishTasksAsyncTask = new FinishTasksAsyncTask();
		mStopTask = new StopTask();
		// From API 11 a plain execute runs AsyncTasks one after another, so the thread pool lets
		// the upload and the stop run side by side. executeOnExecutor does not exist before API
		// 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mFinishTasksAsyncTask.execute();
			mStopTask.execute();
		} else {
			mFinishTasksAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			mStopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Every pause stops recording, and only the first pause reaches the manager. It also flags the
	 * resume dialog for the next onPostResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		stopRecording();
		
		mShouldShowResumeDialog = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ApiUtils.reloadToken(this);
	}
	
	/**
	 * After a pause, shows the resume-not-supported dialog once. executePendingTransactions
	 * commits the show right away, so getDialog is not null when the listeners are attached.
	 * Cancelling or dismissing the dialog calls onBackPressed, which now ends in leaving the
	 * activity once the drawer, search and page history steps have been passed. Without a pending
	 * dialog, including the first resume after onCreate, the overlay goes to UiUtils.showOverlay.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();
			
		if (!mShownResumeDialog && mShouldShowResumeDialog) {
			FragmentManager fm = getSupportFragmentManager();
			AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("dialogTitle", getString(R.string.oops));
			arguments.putString("dialogContent", getString(R.string.resuming_not_supported));
			arguments.putString("yesButtonText", getString(R.string.return_to_study_list));
			alertDialogFragment.setArguments(arguments);
			alertDialogFragment.show(fm, RESUME_DIALOG_TAG);
			
			getSupportFragmentManager().executePendingTransactions();
			alertDialogFragment.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
			alertDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onBackPressed();
				}
			});
			
			mShownResumeDialog = true;
		} else {
			UiUtils.showOverlay(this, studyWillBeginOverlayView, false, true);
		}
	}
	
	/**
	 * Measured on first use: it starts from the top of the window's visible frame, then prefers
	 * the platform's status_bar_height dimension when that resource exists and can be read. The
	 * result is cached in mStatusBarHeight.
	 */
	private int getStatusBarHeight() {
		if (mStatusBarHeight == -1) {
			Rect rectangle = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			mStatusBarHeight = rectangle.top;
			
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				try {
					mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
				} catch (Exception ex) {
					// empty
				}
			}
		}
		
		return mStatusBarHeight;
	}
	
	/**
	 * Called from onPause on the UI thread and from StopTask's background thread; only the first
	 * call reaches the manager.
	 */
	public void stopRecording() {
		if (mStoppingRecording == false) {
			mStoppingRecording = true;
			mRecordingsManager.stopRecording();
		}
	}
	
	/**
	 * Back takes the first step that applies: close an unlocked open drawer, close the search bar,
	 * go back in the page history, ask to quit if no resume dialog has been shown, and otherwise
	 * leave the activity.
	 */
	@Override
	public void onBackPressed () {
		if (mIsFullScreen == false && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else if (mSearchRelativeLayout.getVisibility() == View.VISIBLE) {
			mCloseSearchButton.performClick();
		} else if (mPrimaryWebView.canGoBack()) {
			mPrimaryWebView.goBack();
		} else if (!mShownResumeDialog) {
			FragmentManager fm = getSupportFragmentManager();
			AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("dialogTitle", getString(R.string.quit_study_text));
			arguments.putString("dialogContent", getString(R.string.quit_study_prompt));
			arguments.putString("yesButtonText", getString(R.string.yes));
			arguments.putString("noButtonText", getString(R.string.no));
			alertDialogFragment.setArguments(arguments);
			alertDialogFragment.show(fm, ALERT_DIALOG_TAG);
		} else if (mShownResumeDialog) {
			super.onBackPressed();
		}
	}

	/**
	 * Both dialogs report here. After the resume dialog any answer leaves; the quit dialog leaves
	 * only on yes. super.onBackPressed bypasses the steps of the override above.
	 */
	@Override
	public void onFinishAlertDialog(boolean result, AlertDialogFragment dialog) {
		if (mShownResumeDialog) {
			super.onBackPressed();
		} else  if (result) {
			super.onBackPressed();
		}
	}
	
	/**
	 * The menu key toggles the drawer through the task button unless the task is full screen, and
	 * it is consumed either way.
	 */
	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		switch(keycode) {
		    case KeyEvent.KEYCODE_MENU:
		    	if (mIsFullScreen == false) {
		    		mTaskButton.performClick();
		    	}
		    	
		        return true;
		}

		return super.onKeyUp(keycode, e);
	}

	/**
	 * Opens the in-page find bar with its text selected and shows the keyboard. Returning false
	 * tells the framework that no system search was started.
	 */
	@Override
	public boolean onSearchRequested() {
		mSearchRelativeLayout.setVisibility(View.VISIBLE);
		mSearchEditText.requestFocus();
		mSearchEditText.selectAll();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
		
		return false;
	}
	
	/**
	 * Reports the drawer state kept by the drawer listener in setupWebview.
	 */
	public boolean getDrawerOpen() {
		return mIsDrawerOpen;
	}

	/**
	 * Opens a closed drawer or closes an open one; used by the task button, the description area
	 * and the menu key.
	 */
	private class TaskDrawerOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		}
	}
	
	/**
	 * getItem builds a fresh fragment for page p from task p + 1's JSON and records it in
	 * mTaskPageFragments under p + 1, replacing any earlier fragment for that task. getCount
	 * equals the number of tasks.
	 */
	private class TaskViewPagerAdapter extends FragmentStatePagerAdapter {
		public TaskViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TaskPageFragment taskPageFragment = new TaskPageFragment();
			Bundle args = new Bundle();
			args.putString("task_json", mStudy.getTask(position + 1).getJsonString());
			taskPageFragment.setArguments(args);
			mTaskPageFragments.put(position + 1, taskPageFragment);

			return taskPageFragment;
		}

		@Override
		public int getCount() {
			return mStudy.getNumTasks();
		}
	}
	
	/**
	 * onPreExecute, on the UI thread, disables Skip and Next and shows the finalizing overlay. The
	 * background step stops recording. onPostExecute then closes this activity and opens
	 * ResultUploadActivity with a fade, without waiting for the completion upload.
	 */
	private class StopTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mSkipTaskButton.setEnabled(false);
			mNextTaskButton.setEnabled(false);
			
			UiUtils.showOverlay(TaskActivity.this,
					findViewById(R.id.finalizingStudyLoadingOverlayView), true, true);
			
			mRecordingsManager.setOverlayLogo(false);
		}
		
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	stopRecording();
	        return true;
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	Intent resultUploadIntent = new Intent(TaskActivity.this, ResultUploadActivity.class);
			finish();
			startActivity(resultUploadIntent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    }
	}
	
	/**
	 * Posts {"task_completions": ...} as UTF-8 JSON with the auth token and the study's result id.
	 * A good status or 422 counts as success; anything else, or no response at all, is a failure.
	 * Each failure starts a fresh task from onPostExecute with no delay, giving at most five
	 * attempts in total.
	 */
	private class FinishTasksAsyncTask extends AsyncTask<Void, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	TypedInput in = null;
	    	try {
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("task_completions", mStudy.getTaskCompletionsJson());
				in = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				return false;
			}
	    	
	    	Response response = null;
	    	try {
	    		response = ((AndroidWebRecorder)getApplication()).getNorvoTiaService().postTaskCompletions(ApiUtils.AUTH_TOKEN, mStudy.getResultId(), in);
	    	} catch (RetrofitError retrofitError) {
				response = retrofitError.getResponse();
			}
	    	
	    	// Network errors carry no response; treat them as a failed attempt
	    	if (response == null) {
	    		return false;
	    	}
	    	
	    	if (ApiUtils.getHttpResponseStatus(response.getStatus()) == ApiUtils.HttpResponseStatus.GOOD ||
	    			response.getStatus() == 422) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	    
	    @SuppressLint("NewApi")
		@Override
	    protected void onPostExecute(Boolean success) {
	    	// Counting from 0: failures 1 to 4 start another attempt, and the fifth failure stops,
	    	// leaving mFinishTasksAsyncTask null.
	    	if (success == false) {
	    		mFinishTasksAsyncTaskAttempts++;
	    		if (mFinishTasksAsyncTaskAttempts < 5) {
	    			mFinishTasksAsyncTask = new FinishTasksAsyncTask();
	    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    				mFinishTasksAsyncTask.execute();
	    			} else {
	    				mFinishTasksAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    			}
	    		} else {
	    			mFinishTasksAsyncTask = null;
	    		}
	    	} else {
	    		mFinishTasksAsyncTask = null;
	    	}
	    }
	}
	
	/**
	 * PUTs an empty JSON object to mark the study's tasks as started. Only status 200 counts as
	 * success, but the result is not used, since onPostExecute is empty.
	 */
	private class StartTasksAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
	    protected Boolean doInBackground(Void... params) {
	    	TypedInput in = null;
	    	try {
				JsonObject jsonObject = new JsonObject();
				in = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				return false;
			}
	    	
			Response response = null;
	    	try {
	    		response = ((AndroidWebRecorder)getApplication()).getNorvoTiaService().putStartStudyTasks(ApiUtils.AUTH_TOKEN, mStudy.getResultId(), in);
	    	} catch (RetrofitError retrofitError) {
				response = retrofitError.getResponse();
			}
	    	
	    	if (response == null) {
	    		return false;
	    	}
	    	
	    	if (response.getStatus() == 200) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean success) {
	    }

	    @Override
	    protected void onCancelled() {
	    }
	}
	
	/**
	 * Coordinate pair stored per pointer id in mPreviousXYMap; a new one is created on every
	 * update.
	 */
	private class FloatPoint {
		public float X;
		public float Y;
		
		public FloatPoint(float x, float y) {
			X = x;
			Y = y;
		}
	}
	
	/**
	 * Maps x to |x - 1|, which is 1 - x over 0..1; for example, 0.25 gives 0.75, so a 1→0 alpha
	 * animation plays as a fade-in. It overrides the deceleration, and the cover listener tells
	 * fade-in from fade-out by checking for this class.
	 */
	private class ReverseInterpolator extends DecelerateInterpolator {
		@Override
		public float getInterpolation(float x) {
			return Math.abs(x - 1);
		}
	}
}
