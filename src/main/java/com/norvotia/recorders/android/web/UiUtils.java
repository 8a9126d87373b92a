/*
 * Static helpers shared by the task screens: fading an overlay, converting dp to pixels, tablet
 * detection, view id generation, one reused custom toast, detaching a view and the action bar up
 * button. Several keep process-wide static state: the density last passed to dpToPx, the fallback
 * id counter and the toast.
 */
package com.norvotia.recorders.android.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtils {
	/**
	 * Fallback id counter for older platforms. Each call hands out the current value and then
	 * counts down.
	 */
	static int NORVOTIA_CURRENT_VIEW_ID = 2146786284;
	
	/**
	 * Density used by the one-argument dpToPx until the two-argument form replaces it.
	 */
	static float mDensityDpi = 240;
	
	static Toast mToast = null;
	
	@SuppressLint("NewApi")
	public static void showOverlay(final Context context, final View overlayView, final boolean show, boolean animate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        // ViewPropertyAnimator is available: fade the overlay in or out.
	        final int shortAnimTime = animate ? context.getResources().getInteger(android.R.integer.config_mediumAnimTime) : 0;

	        // Made visible first so a fade-in can be seen. A hide fades to 0.01 alpha, and the
	        // listener then sets GONE so the overlay stops taking space. With animate false the
	        // duration is zero, so the change applies at once but still finishes in the listener.
	        overlayView.setVisibility(View.VISIBLE);
	        overlayView.animate().setDuration(shortAnimTime).alpha(
	        		show ? 1.0f: 0.01f)
	                .setListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                    	overlayView.setVisibility(show ? View.VISIBLE : View.GONE);
	                    }
	                });
		} else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // or hide the overlay.
			overlayView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	public static int dpToPx(float dp) {
		// px = dp * density / 160, truncated. At 240 dpi, 10 dp gives 15 px, and 0.5 dp gives
		// 0.75, which truncates to 0 and is raised to 1 so a positive size never disappears.
		int toReturn = (int) ((dp * mDensityDpi) / 160);
		if ((dp > 0) && (toReturn < 1)) {
			toReturn = 1;
		}
		return toReturn;
	}
	
	public static int dpToPx(float dp, float densityDpi) {
		mDensityDpi = densityDpi;
		return dpToPx(dp);
	}
	
	public static boolean isTablet(Context context) {
        // Counts as a tablet when the screen_dimension integer resource is at least 480.
        return context.getResources().getInteger(R.integer.screen_dimension) >= 480;
    }
	
	@SuppressLint("NewApi")
	public static int generateViewId() {
		int toReturn = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			toReturn = View.generateViewId();
		} else {
			// Returns the current counter and then decrements it, so calls give 2146786284, then
			// 2146786283, and so on, each fallback id distinct.
			toReturn = NORVOTIA_CURRENT_VIEW_ID;
			NORVOTIA_CURRENT_VIEW_ID -= 1;
		}
		return toReturn;
	}

	public static void toast(Context context, String text, int duration) {
		toast(context, text, duration, Gravity.CENTER, false);
	}
	@SuppressLint("InflateParams")
	public static void toast(Context context, String text, int duration, int gravity, boolean showWarningIcon) {
		// Only the first call builds the toast, using the application context and this call's icon
		// setting. Later calls only change the text and duration, so showWarningIcon has no effect
		// after that.
		if (mToast == null) {
			// The toast is kept for good, so it holds the application and not an activity.
			context = context.getApplicationContext();
			mToast = Toast.makeText(context, text, duration);
			
			View layout = LayoutInflater.from(context).inflate(R.layout.toast, null);
	     	
	     	TextView toastTextView = (TextView) layout.findViewById(R.id.toastTextView);
	     	toastTextView.setText(text);
	     	
	     	TextView warningIconTextView = (TextView) layout.findViewById(R.id.warningIconTextView);
	     	if (showWarningIcon) {
	     		Typefaces.overrideFonts(context, warningIconTextView, Typefaces.FONT_AWESOME);
	     		warningIconTextView.setVisibility(View.VISIBLE);
	     	} else {
	     		warningIconTextView.setVisibility(View.GONE);
	     	}
	     	
	     	mToast = new Toast(context);
        	mToast.setGravity(gravity, 0, 0);
        	mToast.setDuration(duration);
        	mToast.setView(layout);
		} else {
			TextView toastTextView = (TextView) mToast.getView().findViewById(R.id.toastTextView);
	     	toastTextView.setText(text);
	     	
	     	mToast.setDuration(duration);
		}
		
		// On later calls, -1 keeps the existing gravity.
		if (gravity != -1) {
			mToast.setGravity(gravity, 0, 0);
		}
     	mToast.show();
	}
	
	public static void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
	
	public static void removeView(View view) {
		// Does nothing for a view that has no parent.
		ViewGroup parent = (ViewGroup)view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}
	
	public static void addUpButton(Activity activity) {
		// Exceptions are swallowed, so a missing action bar does not throw out of this call.
		try {
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ex) { }
	}
}
