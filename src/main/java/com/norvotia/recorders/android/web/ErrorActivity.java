package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ErrorActivity extends Activity {
	
	@InjectView(R.id.restartButton) Button restartButton;
	@InjectView(R.id.frownTextView) TextView frownTextView;
	
	@InjectView(R.id.errorTitleTextView) TextView errorTitleTextView;
	@InjectView(R.id.errorContentTextView) TextView errorContentTextView;
	
	private int mResultId = -1;
	private boolean buttonShouldDestroy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_error);
		
		// After setContentView, so the injected views exist.
		ButterKnife.inject(this);
		
		Typefaces.overrideFonts(this, frownTextView, Typefaces.FONT_AWESOME);

		boolean wasHardwareCheckCrash = false;
		boolean wasUploadCrash = false;
		
		Throwable throwable = null;
		
		// Missing extras or a failure here are ignored, leaving both crash flags false.
		try {
			throwable = (Throwable) getIntent().getExtras().getSerializable("throwable");
			String throwableExceptionMessageString = ApiUtils.getThrowableExceptionMessageString(throwable);
			String throwableStacktraceString = ApiUtils.getThrowableStacktraceString(throwable);
			// Crashes are classified only by these substrings in the message or stack trace.
			wasHardwareCheckCrash = (throwableExceptionMessageString.contains("MainActivity") || throwableStacktraceString.contains("MainActivity"));
			wasUploadCrash = (throwableExceptionMessageString.contains("amazonaws") || throwableStacktraceString.contains("amazonaws"));
		} catch (Exception e) {
		}
		
		int resultId = -1;
		
		try {
			// With no extras this throws and falls back to -1; a missing key yields 0. Both are
			// later left out of the report.
			resultId = getIntent().getExtras().getInt("resultId");
		} catch (Exception e) {
			resultId = -1;
		}
		
		if (throwable != null) {
			postThrowable(throwable, resultId);
		}
		
		String prefsName = ((AndroidWebRecorder) getApplication()).getPrefsName();
		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		// -1 means the preference was never stored.
		int pixelLimit = sharedPreferences.getInt("pixelLimit", -1);
		
		// Html.fromHtml drops plain newlines, so they become <br /> tags. This
		// device-incompatibility text stays only in the exit case.
		String errorContentText = getString(R.string.error_device_incompat).replace("\n", "<br />");
		
		// Restarting would reach MainActivity again, so the button only exits.
		if (wasHardwareCheckCrash && pixelLimit < 0) {
			// The app failed on MainActivity, which is the initial activity that
			// the app runs
			buttonShouldDestroy = true;
			restartButton.setText(getString(R.string.exit_the_app));
		} else {
			if (wasUploadCrash) {
				errorContentText = getString(R.string.error_upload).replace("\n", "<br />");
				errorContentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				errorContentText = getString(R.string.error_retry).replace("\n", "<br />");
				errorContentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			}	
		}
		
		errorContentTextView.setText(Html.fromHtml(errorContentText));
		
		Animation animationShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
		frownTextView.startAnimation(animationShake);

	}
	
	@OnClick(R.id.restartButton) void restartButtonOnClick() {

		// Blocks a second tap while the restart or finish is under way.
		restartButton.setEnabled(false);
		
		// Either just close, or start the MainActivity of the app once more
		// and exit as soon as possible
		if (buttonShouldDestroy) {
			finish();
		} else {
			Intent restartIntent = new Intent(ErrorActivity.this, MainActivity.class);
			// Clears the old task so MainActivity starts on its own.
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			restartIntent.putExtra("appWasReset", true);
			startActivity(restartIntent);
			// Ends this process right after requesting the new MainActivity.
			System.exit(3);
		}
		
	}
	
	public void postThrowable(Throwable throwable, int resultId) {
		// Set before execute so the background task reads it.
		mResultId = resultId;
		ExceptionPoster exceptionPoster = new ExceptionPoster();
		exceptionPoster.execute(throwable);
	}
	
	/**
	 * Class that posts the app exception to the REST webservice.
	 */
	private class ExceptionPoster extends AsyncTask<Throwable, Void, Void> {
		
		@Override
		protected Void doInBackground(Throwable... throwables) {
		
			int THROWABLE_RECURSION_DEPTH_WARNING_LIMIT = 8;
			
			// If this method is being accessed too many times in a row, there's a good chance that
			// the stacktrace is being called from above and it'll dive infinitely.
			// That's why only a few recursions are allowed to happen.
			
			if (ApiUtils.THROWABLE_RECURSION_DEPTH++ < THROWABLE_RECURSION_DEPTH_WARNING_LIMIT) {
				
				Throwable throwable = throwables[0];
				
				JsonObject jsonObject = new JsonObject();
				
				// Convert the app exception and add it as an object
				JsonObject appExceptionObject = new JsonObject();
				appExceptionObject.addProperty("app", "android-web-recorder");
				
				String exceptionMessage = ApiUtils.getThrowableExceptionMessageString(throwable);
				// Payload: {"app_exception":{"app", "exception" (message plus device model),
				// optional "result_id", "stacktrace"}}.
				exceptionMessage += "\nDeviceModel: " + Build.MODEL;
				appExceptionObject.addProperty("exception", exceptionMessage);
				
				// Only positive ids are sent; 0 and -1 mean none.
				if (mResultId > 0) {
					appExceptionObject.addProperty("result_id", mResultId);
				}
				
				// Convert the stacktrace to a single string from the throwable
				String stacktraceString = ApiUtils.getThrowableStacktraceString(throwable);
				
				appExceptionObject.addProperty("stacktrace", stacktraceString);
				
				jsonObject.add("app_exception", appExceptionObject);
				
				try {
					TypedByteArray appExceptionTypedByteArray = new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
					Response response = ((AndroidWebRecorder) getApplication()).getNorvoTiaService().postAppException(appExceptionTypedByteArray);
					
					// Only a 200 response resets the counter; a null or other status leaves it
					// raised.
					if (response != null) {
						if (response.getStatus() == 200) {
							ApiUtils.THROWABLE_RECURSION_DEPTH = 0;
						}
					}
				} catch (UnsupportedEncodingException e) {
					// Declared by getBytes("UTF-8"); the counter is reset so later reports are not
					// held back.
					ApiUtils.THROWABLE_RECURSION_DEPTH = 0;
				} catch (RetrofitError e) {
					// No connection or an error status: the report is lost and, as for a non-200
					// answer, the counter stays raised.
				}

			} else {
				// Too many depths of recursion going on when uploading exceptions,
				// so just exit.
				ApiUtils.THROWABLE_RECURSION_DEPTH = 0;
			}
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			
		}
		
	}
	
}
