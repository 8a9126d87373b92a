/*
 * Walks the user through a paged introduction to the current study and then starts it. A view
 * pager shows three pages, or four when the study is not a web study, with a row of indicator dots
 * that follows the selected page. One shared button advances the pages, and on the last page it
 * takes the label, enabled state and click action kept in fields. For a web study that button runs
 * StartStudyTask, which gets a result id from the server, writes system info to a file and opens
 * TaskActivity. Otherwise it downloads and offers to install an apk, asks through a dialog whether
 * to reinstall or launch an already installed one, or opens the study URL in a browser.
 */
package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class OverviewActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogListener {

	/**
	 * Page count read by the adapter and used to size the indicator row; onCreate raises it to 4
	 * for non-web studies so that position 3 exists.
	 */
	private int mNumPages = 3;

	private Button mStartButton;
	/**
	 * Label and enabled state that onPageSelected applies whenever the last page is selected,
	 * because the other pages overwrite the button's text, state and listener.
	 */
	private String mStartButtonString;
	private boolean mStartButtonShouldBeEnabled = false;

	/**
	 * True only while the last page is selected; enableStartButton changes the visible label only
	 * in that case.
	 */
	private boolean mOnLastPage = false;
	private LinearLayout mPageIndicatorLinearLayout;

	private CustomViewPager mCustomViewPager;

	/**
	 * Holds the latest StartStudyTask as a raw AsyncTask so that onPause and the up button can
	 * check its status and cancel it.
	 */
	private AsyncTask mStartTask;

	@InjectView(R.id.studyWillBeginOverlayView)
	LoadingOverlayView studyWillBeginOverlayView;

	private static final int MAX_TRIES = 5;
	/**
	 * Counts StartStudyTask attempts across retries; it is incremented in doInBackground and reset
	 * to 0 only once MAX_TRIES attempts have failed.
	 */
	private int mTries = 0;

	private Study mStudy;

	private DownloadAndInstallApkTask mDownloadAndInstallApkTask;
	/**
	 * Path of an apk already downloaded by this activity; when it is set,
	 * DownloadAndInstallApkTask reuses the file instead of downloading again.
	 */
	private String mPathToApk = null;
	/**
	 * Set by apkAlreadyInstalled from the stored URL-to-package map and used by the Launch choice
	 * in onFinishAlertDialog.
	 */
	private String mPackageName = null;
	private LoadingOverlayView mDownloadingApkLoadingOverlayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.addUpButton(this);

		// The study is read before anything else because isWeb decides the page count and the
		// button label below.
		mStudy = ((AndroidWebRecorder) getApplication()).getCurrentStudy();

		setContentView(R.layout.activity_overview);
		// Fills studyWillBeginOverlayView through the generated injector, so it has to run after
		// setContentView.
		ButterKnife.inject(this);

		// Placeholder label, replaced by enableStartButton a few lines below.
		mStartButtonString = getString(R.string.please_wait_text);

		mStartButton = (Button) findViewById(R.id.startButton);
		// Initial listener for the first page, which is shown before any onPageSelected call; it
		// advances one page.
		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Move to next page after start has been pressed
				mCustomViewPager.setScrollDurationFactor(4);
				// With the factor of 4 set just before, this button-driven move scrolls four times
				// slower, and the factor is reset to 1 afterwards so swipes keep the normal speed.
				mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() + 1);
				mCustomViewPager.setScrollDurationFactor(1);
			}

		});

		if (!mStudy.isWeb()) {
			mNumPages = 4;
		}

		enableStartButton();

		mPageIndicatorLinearLayout = (LinearLayout) findViewById(R.id.pageIndicatorLinearLayout);
		// Copies the layout params of the last existing dot and appends filled dots until there is
		// one per page; for example, with 3 dots in the layout and mNumPages 4, one dot is added.
		while (mPageIndicatorLinearLayout.getChildCount() < mNumPages){
			View child = mPageIndicatorLinearLayout.getChildAt(mPageIndicatorLinearLayout.getChildCount() - 1);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
			View view = new View(this);
			view.setBackgroundResource(R.drawable.view_pager_circle_filled);
			view.setLayoutParams(layoutParams);
			mPageIndicatorLinearLayout.addView(view);
		}

		// The pager opens on position 0, so its dot gets the empty drawable, which is how
		// onPageSelected marks the selected page.
		View firstViewPagerIndicator = mPageIndicatorLinearLayout.getChildAt(0);
		if (firstViewPagerIndicator != null) {
			firstViewPagerIndicator.setBackgroundResource(R.drawable.view_pager_circle_empty);
		}

		mCustomViewPager = (CustomViewPager) findViewById(R.id.overviewViewPager);
		PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mCustomViewPager.setAdapter(mPagerAdapter);

		mCustomViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				// Only the last position applies the stored label and state; with 3 pages that is
				// position 2, and with 4 pages it is position 3.
				if (position == mNumPages - 1) {
					// Strings are different depending on if this is a "web study"
					// or a "mobile application study"
					mOnLastPage = true;
					mStartButton.setText(mStartButtonString);
					mStartButton.setEnabled(mStartButtonShouldBeEnabled);
					// Replaces the advance listener, and each new selection of the last page
					// installs a fresh one.
					mStartButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Disabled at once so a second press cannot start a second task; the
							// tasks enable it again in their finish and cancel callbacks.
							mStartButton.setEnabled(false);
							mStartButtonShouldBeEnabled = false;

							if (mStudy.isWeb()) {
								// It's a web study, start things up
								mStartTask = new StartStudyTask();
								((StartStudyTask) mStartTask).execute();
							} else {
								// It's a mobile application study
								UiUtils.cancelToast();

								String url = mStudy.getUrl();

								// Checks the path part of the URL so a query after ".apk" does not
								// hide the extension, and falls back to the raw string when Uri
								// finds no path.
								Uri parsedUrl = Uri.parse(url);
								String urlPath = parsedUrl.getPath();
								if (urlPath == null) {
									urlPath = url;
								}

								if (urlPath.endsWith(".apk")) {
									// Check to see if app is already installed
									if (apkAlreadyInstalled(url)) {
										FragmentManager fragmentManager = getSupportFragmentManager();
										AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
										Bundle arguments = new Bundle();
										arguments.putString("dialogTitle", getString(R.string.application_already_installed));
										arguments.putString("dialogContent", getString(R.string.application_already_installed_text));
										arguments.putString("yesButtonText", getString(R.string.reinstall));
										arguments.putString("noButtonText", getString(R.string.launch));
										alertDialogFragment.setArguments(arguments);
										alertDialogFragment.show(fragmentManager, "apk_already_installed_dialog");
									} else {
										// Use the DownloadAndInstallApkTask class defined below to
										// download the apk and start the installation process
										mDownloadAndInstallApkTask = new DownloadAndInstallApkTask();
										mDownloadAndInstallApkTask.execute(url);
									}
								} else {
									if (!(url.startsWith("http://") || url.startsWith("https://"))) {
										url = "http://" + url;
									}
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(browserIntent);
								}
							}
						}
					});
				} else {
					mOnLastPage = false;
					// Every page except the last always shows an enabled continue button with the
					// advance listener, whatever state the last page holds.
					mStartButton.setEnabled(true);
					mStartButton.setText(getString(R.string.continue_string));
					mStartButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCustomViewPager.setScrollDurationFactor(4);
							mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() + 1);
							mCustomViewPager.setScrollDurationFactor(1);
						}
					});
				}

				// Gives the selected position the empty dot and every other child the filled one.
				for (int i = 0; i < mPageIndicatorLinearLayout.getChildCount(); i++) {
					View pageIndicator = mPageIndicatorLinearLayout.getChildAt(i);
					// pageIndicator may be null
					if (pageIndicator != null) {
						if (i == position) {
							pageIndicator.setBackgroundResource(R.drawable.view_pager_circle_empty);
						} else {
							pageIndicator.setBackgroundResource(R.drawable.view_pager_circle_filled);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The transformer is installed only on API level 11 and later; older devices keep the
			// pager's default slide.
			mCustomViewPager.setPageTransformer(true, new DepthPageTransformer());
		}

		mDownloadingApkLoadingOverlayView = (LoadingOverlayView) findViewById(R.id.downloadingApkLoadingOverlayView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mStudy == null) {
			// Reloads the study from the application if the field is empty when the activity
			// resumes.
			mStudy = ((AndroidWebRecorder) getApplication()).getCurrentStudy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if ((mStartTask != null) && (mStartTask.getStatus() == AsyncTask.Status.RUNNING)) {
			// Cancelling a running start task leads to its onCancelled on the UI thread, which
			// enables the button again and hides the overlay.
			mStartTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Both tasks are cancelled before leaving so that their callbacks do not start
				// activities or show toasts after the user has gone back.
				if ((mStartTask != null) && (mStartTask.getStatus() == AsyncTask.Status.RUNNING)) {
					mStartTask.cancel(true);
				}
				if ((mDownloadAndInstallApkTask != null) && (mDownloadAndInstallApkTask.getStatus() == AsyncTask.Status.RUNNING)) {
					mDownloadAndInstallApkTask.cancel(true);
				}

				// Using onBackPressed so the slide out animation plays.
				super.onBackPressed();
				// Plays the same exit animation as the back button on the first page.
				overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);
		}

		return toReturn;
	}

	@Override
	public void onBackPressed() {
		// Pressing the back button on the first page exits this activity.
		if (mCustomViewPager.getCurrentItem() == 0) {
			// Exits only on the first page; on any other page back moves one page left at the
			// slowed speed.
			super.onBackPressed();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
		} else {
			mCustomViewPager.setScrollDurationFactor(4);
			mCustomViewPager.setCurrentItem(mCustomViewPager.getCurrentItem() - 1);
			mCustomViewPager.setScrollDurationFactor(1);
		}
	}

	/**
	 * Builds a new fragment for each requested position and passes its title, content and image as
	 * arguments; position 3 is only requested when mNumPages is 4.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			OverviewItemFragment overviewItemFragment = new OverviewItemFragment();
			Bundle arguments = new Bundle();

			switch (position) {
				case 1:
					arguments.putString("title", getString(R.string.complete_a_few_tasks));
					arguments.putString("content", getString(R.string.complete_a_few_tasks_text));
					arguments.putInt("imageId", R.drawable.tasks);
					break;
				case 2:
					arguments.putString("title", getString(R.string.your_opinion_matters));
					arguments.putString("content", getString(R.string.your_opinion_matters_text));
					arguments.putInt("imageId", R.drawable.quote);
					break;
				case 3:
					arguments.putString("title", getString(R.string.mobile_application_study));
					arguments.putString("content", getString(R.string.mobile_application_study_text));
					arguments.putInt("imageId", R.drawable.installapp);
					break;
				case 0:
				// Positions outside 1 to 3 show the first page's content.
				default:
					arguments.putString("title", getString(R.string.find_a_quiet_place));
					arguments.putString("content", getString(R.string.find_a_quiet_place_text));
					arguments.putInt("imageId", R.drawable.nexus);
					break;
			}

			overviewItemFragment.setArguments(arguments);
			return overviewItemFragment;
		}

		@Override
		public int getCount() {
			// Reads the field, so mNumPages must be final before setAdapter, which onCreate
			// ensures.
			return mNumPages;
		}
	}

	/**
	 * Creates or reuses the study's result on the server off the UI thread, then opens
	 * TaskActivity, or retries while tries remain.
	 */
	private class StartStudyTask extends AsyncTask<Void, Void, Integer> {

		private long startedAt = 0;

		@Override
		protected void onPreExecute() {
			// Start time for the minimum overlay display time enforced at the end of
			// doInBackground.
			startedAt = System.currentTimeMillis();
			UiUtils.showOverlay(OverviewActivity.this, studyWillBeginOverlayView, true, true);
			mStartButton.setEnabled(false);
			mStartButtonShouldBeEnabled = false;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			int resultId = -1;

			mTries ++;

			// A server request is made only when the study has no positive result id; otherwise
			// the stored id is reused.
			if (mStudy.getResultId() <= 0) {
				TypedInput body;
				try {
					JsonObject jsonObject = new JsonObject();

					JsonObject result = new JsonObject();
					JsonObject clientMetadata = new JsonObject();
					JsonObject screenDimensions = new JsonObject();

					screenDimensions.addProperty("width", mStudy.getScreenWidth());
					screenDimensions.addProperty("height", mStudy.getScreenHeight());
					clientMetadata.add("screen_dimensions", screenDimensions);
					result.add("client_metadata", clientMetadata);
					jsonObject.add("result", result);

					// The body is
					// {"result":{"client_metadata":{"screen_dimensions":{"width":W,"height":H}}}},
					// with the study's screen size.
					body = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return resultId;
				}

				Response response;
				try {
					response = ((AndroidWebRecorder) getApplication()).getNorvoTiaService().postCreateStudyResult(ApiUtils.AUTH_TOKEN, mStudy.getId(), body);
				} catch (RetrofitError e) {
					// No connection or an error status: this try fails and onPostExecute retries
					return resultId;
				}
				// Only status 200 counts as success; any other status returns -1, which
				// onPostExecute treats as a failed try.
				if (response.getStatus() != 200) {
					return resultId;
				} else {
					JsonObject json = ApiUtils.typedInputToJsonElement(response.getBody()).getAsJsonObject();
					resultId = json.get("id").getAsInt();

					JsonObject awsInfo = json.getAsJsonObject("upload_url");
					// substring(1) drops the first character, so "/a/b" becomes "a/b".
					String uploadPath = awsInfo.get("upload_path").getAsString().substring(1); // remove the prepended slash
					String uploadKey = awsInfo.get("key").getAsString();

					JsonObject tmpUploadCredentials = json.getAsJsonObject("tmp_upload_credentials");

					// Stores the result id, the upload location and the temporary upload
					// credentials on the study; onPostExecute then persists them with
					// storeStudyJson.
					mStudy.setResultId(resultId)
							.setUploadPath(uploadPath)
							.setUploadKey(uploadKey)
							.setSessionToken(tmpUploadCredentials.get("session_token").getAsString())
							.setSecretAccessKey(tmpUploadCredentials.get("secret_access_key").getAsString())
							.setExpiration(tmpUploadCredentials.get("expiration").getAsString())
							.setAccessKeyId(tmpUploadCredentials.get("access_key_id").getAsString());
				}
			} else {
				// The study was begun before and keeps its result
				resultId = mStudy.getResultId();
			}

			// Writing system info to file
			if ((resultId > -1) && (!isCancelled())) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(displayMetrics);
				int screenWidth = displayMetrics.widthPixels;
				int screenHeight = displayMetrics.heightPixels;

				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// Divides by 2^20 to turn bytes into whole megabytes, rounding down; for example
				// 3221225472 bytes gives 3072.
				long availableMegs = mi.availMem / 1048576L;

				String storagePath = ApiUtils.getStoragePath(getApplicationContext(), true);
				FileOutputStream systemInfoOutputFileStream;
				try {
					// A write failure is only logged, and the task still returns the result id.
					systemInfoOutputFileStream = new FileOutputStream(storagePath + "/system_information.json");
					systemInfoOutputFileStream.write(ApiUtils.getSystemInfo(screenWidth, screenHeight, availableMegs).getBytes());
					systemInfoOutputFileStream.close();
				} catch (IOException e) {
					Utils.log(Utils.LogLevel.ERROR, "Unable to write system info to file", e);
				}
			}

			/**
			 * To prevent the study from starting before the "Study Will Begin"
			 * 	overlay has been fully displayed to the user, wait for at least half a second
			 * 	for this asynctask to finish
			 */
			long elapsed = System.currentTimeMillis() - startedAt;
			// For example, if the request took 200 ms, the task sleeps a further 312 ms; an
			// interrupt from cancel(true) ends the sleep early.
			if (elapsed < 512) {
				try {
					Thread.sleep(512 - elapsed);
				} catch (InterruptedException e) {}
			}

			return resultId;
		}

		@Override
		protected void onPostExecute(Integer resultId) {
			if (isCancelled()) {
				// A cancelled task only hides the overlay, so no retry or navigation happens.
				UiUtils.showOverlay(OverviewActivity.this, studyWillBeginOverlayView, false, true);
				return;
			}

			// An id of 0 or less means this try failed: the cause may be an encoding error, a
			// network error or a status other than 200.
			if (resultId <= 0) {
				if (mTries < MAX_TRIES) {
					// Retry until MAX_TRIES is reached, then give up
					if (mStartTask.getStatus() == AsyncTask.Status.RUNNING) {
						mStartTask.cancel(true);
					}
					// mTries carries over to the new task, so one press makes at most 5 tries;
					// after the fifth failure the counter is reset and the next press gets 5 more.
					mStartTask = new StartStudyTask();
					((StartStudyTask) mStartTask).execute();
				} else {
					mTries = 0;
					mStartButton.setEnabled(true);
					mStartButtonShouldBeEnabled = true;
					UiUtils.showOverlay(OverviewActivity.this, studyWillBeginOverlayView, false, true);
					UiUtils.toast(getApplicationContext(), OverviewActivity.this.getString(R.string.unable_to_begin_study), Toast.LENGTH_LONG);
				}
			} else {
				// Persists the study with its new result id and credentials before TaskActivity
				// starts.
				mStudy.storeStudyJson(OverviewActivity.this);

				// Go to tasks activity
				UiUtils.cancelToast();
				Intent taskIntent = new Intent(OverviewActivity.this, TaskActivity.class);
				startActivity(taskIntent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}

		@Override
		protected void onCancelled() {
			// Re-enable the start button and hide the overlay when the task is cancelled
			mStartButton.setEnabled(true);
			mStartButtonShouldBeEnabled = true;
			UiUtils.showOverlay(OverviewActivity.this, studyWillBeginOverlayView, false, true);
		}
	}

	/**
	 * Picks the final label by study type and enables the button; the visible text changes now
	 * only on the last page, and otherwise onPageSelected applies it later.
	 */
	private void enableStartButton() {
		mStartButtonShouldBeEnabled = true;
		mStartButtonString = getString(R.string.install_button_text);

		if (mStudy.isWeb()) {
			mStartButtonString = getString(R.string.begin_study);
		}

		if (mOnLastPage) {
			mStartButton.setText(mStartButtonString);
		}
		mStartButton.setEnabled(mStartButtonShouldBeEnabled);
	}

	// Associates the app download link with the installed package name for the app
	private void addInfoToApkJson(String url, String packageName) {
		// The map is one JSON object in shared preferences, keyed by download URL with the package
		// name as value, such as {"url":"package"}; adding an existing URL replaces its package.
		String prefsName = ((AndroidWebRecorder) getApplication()).getPrefsName();
		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
		String apkJsonString = sharedPreferences.getString(ApiUtils.APK_PREFS_STRING, "{ }");
		try {
			JsonObject apkJson = Utils.stringToJsonElement(apkJsonString).getAsJsonObject();
			apkJson.addProperty(url, packageName);
			apkJsonString = Utils.jsonToPrettyString(apkJson);
		} catch (JSONException e) {
			// On failure the stored string is written back unchanged
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ApiUtils.APK_PREFS_STRING, apkJsonString);
		editor.apply();
	}

	private boolean apkAlreadyInstalled(String url) {
		boolean toReturn = false;

		String prefsName = ((AndroidWebRecorder) getApplication()).getPrefsName();
		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
		String apkJsonString = sharedPreferences.getString(ApiUtils.APK_PREFS_STRING, "{ }");

		// Reads the same map; a URL counts as installed only if the package manager still knows
		// the recorded package.
		JsonObject apkJson = Utils.stringToJsonElement(apkJsonString).getAsJsonObject();
		if (apkJson.has(url)) {
			// Set whenever the URL is in the map, even when the package is later found to be
			// absent.
			mPackageName = apkJson.get(url).getAsString();
			PackageManager packageManager = this.getPackageManager();
			try {
				packageManager.getPackageInfo(mPackageName, PackageManager.GET_ACTIVITIES);
				toReturn = true;
			} catch (PackageManager.NameNotFoundException e) {
				// If we get here, then the package does not exist on the device
				// so return false
			}
		}

		return toReturn;
	}

	/*
		How apk already installed dialog works:
		If user has already downloaded and installed app,
			apkAlreadyInstalled(url) returns true and a dialog offers "Reinstall" or "Launch".
		Before launching application, we call packageManager.getLaunchIntentForPackage(mPackageName);
			If that fails, we fall back to using DownloadAndInstallApkTask
	 */
	@Override
	public void onFinishAlertDialog(boolean result, AlertDialogFragment dialog) {
		// Only the dialog shown by the start button's listener is handled; true is its yes button,
		// labelled reinstall.
		if ("apk_already_installed_dialog".equals(dialog.getTag())) {
			if (result) {
				// User selected "Reinstall", so use DownloadAndInstallApkTask
				mDownloadAndInstallApkTask = new DownloadAndInstallApkTask();
				// If this activity has already downloaded the apk, the task reuses that file
				// instead of downloading again.
				mDownloadAndInstallApkTask.execute(mStudy.getUrl());
			} else {
				// User selected "Launch"
				PackageManager packageManager = this.getPackageManager();
				try {
					// Any exception while getting or starting the launch intent falls back to a
					// toast and a new download-and-install.
					Intent launchIntent = packageManager.getLaunchIntentForPackage(mPackageName);
					startActivity(launchIntent);
				} catch (Exception e) {
					UiUtils.toast(this, getString(R.string.failed_to_launch_text), Toast.LENGTH_SHORT);
					mDownloadAndInstallApkTask = new DownloadAndInstallApkTask();
					mDownloadAndInstallApkTask.execute(mStudy.getUrl());
				}
			}
		}
	}

	/**
	 * Progress flows from ApiUtils.downloadApk through doProgress and publishProgress to
	 * onProgressUpdate, which runs on the UI thread and updates the overlay.
	 */
	public class DownloadAndInstallApkTask extends AsyncTask<String, Integer, String> {

		private String mUrl;

		@Override
		protected void onPreExecute() {
			// The overlay is shown only when a real download will happen, not when a cached file
			// is reused.
			if (mPathToApk == null) {
				mDownloadingApkLoadingOverlayView.setProgress(0);
				UiUtils.showOverlay(OverviewActivity.this, mDownloadingApkLoadingOverlayView, true, true);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Integer prog = progress[0];
			mDownloadingApkLoadingOverlayView.setProgress(prog);
		}

		@Override
		protected String doInBackground(String... strings) {
			String apkPath;

			// With a cached file, the task reports 100 and returns that path without contacting
			// the network.
			if (mPathToApk != null) {
				publishProgress(100);
				apkPath = mPathToApk;
			} else {
				mUrl = strings[0];
				ApiUtils.setUpApkPath();
				// The task is passed in so the download can report progress through doProgress; a
				// null return is treated as a failed download in onPostExecute.
				apkPath = ApiUtils.downloadApk(mUrl, this);
			}

			return apkPath;
		}

		@Override
		protected void onPostExecute(String pathToApk) {
			UiUtils.showOverlay(OverviewActivity.this, mDownloadingApkLoadingOverlayView, false, true);

			mStartButton.setEnabled(true);
			mStartButtonShouldBeEnabled = true;

			// Caches the path for later runs; a null result leaves the cache empty, so the next
			// attempt downloads again.
			mPathToApk = pathToApk;
			if (mPathToApk == null) {
				// Failed to download the file
				UiUtils.toast(OverviewActivity.this, getString(R.string.failed_to_download_text), Toast.LENGTH_SHORT);
			} else {
				// Remember the package name for this download URL
				PackageManager packageManager = OverviewActivity.this.getPackageManager();
				try {
					// Reads the package name from the downloaded file and records it for the URL
					// so that apkAlreadyInstalled can recognise it later; any failure here only
					// skips the record.
					PackageInfo packageInfo = packageManager.getPackageArchiveInfo(mPathToApk, 0);
					addInfoToApkJson(mUrl, packageInfo.packageName);
				} catch (Exception e) {
					// In case of failure, just don't add the apk to the JSON
				}

				// A file URI with the apk MIME type hands the file to the system installer.
				Intent promptInstall = new Intent(Intent.ACTION_VIEW)
						.setDataAndType(Uri.parse("file://" + mPathToApk),
								"application/vnd.android.package-archive");
				startActivity(promptInstall);
			}
		}

		/**
		 * Public so that the download code can report progress, since publishProgress itself is
		 * protected.
		 */
		public void doProgress(Integer progress) {
			publishProgress(progress);
		}
	}
}
