/*
 * Shows a participant agreement page in a web view and records the user's agreement with a server
 * call. onCreate only reads the URL; the first load starts from onCreateOptionsMenu through
 * setUpWebView. The agree button is enabled once the web view reports a scroll to the bottom of a
 * page that loaded without error. Pressing it runs a background task that either opens the study
 * screen or restores the button and shows an error toast. The shared pageLoadSuccessful flag is
 * set true before each load and cleared by the client's error callback.
 */
package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class ParticipantAgreementActivity extends Activity
{	
	// data
	private String urlToLoad;
	/**
	 * Action view of the refresh menu item; clicking it reloads urlToLoad. It may still be null
	 * when the web view callbacks run, so they look it up from the menu themselves.
	 */
	private View customRefreshView;
	/**
	 * Kept so onBackPressed can cancel a pending agreement request; it is never reset after the
	 * task finishes.
	 */
	private UpdateParticipantAgreementSigningDateTask mUpdateParticipantAgreementSigningDateTask = null;
	private Menu optionsMenu;
	/**
	 * Set true right before every load and false by onReceivedError; the bottom-reached check
	 * needs it, so a failed page never enables the agree button.
	 */
	private boolean pageLoadSuccessful;
	
	// view
	@InjectView(R.id.participantAgreementWebView) ParticipantAgreementWebView participantAgreementWebView;
	@InjectView(R.id.iDisagreeButton) Button iDisagreeButton;
	@InjectView(R.id.iAgreeButton) Button iAgreeButton;
	@InjectView(R.id.scrollBottomTextView) TextView scrollBottomTextView;
	@InjectView(R.id.participantAgreementLoadingOverlayView)LoadingOverlayView participantAgreementLoadingOverlayView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		UiUtils.addUpButton(this);
				
		setContentView(R.layout.activity_participant_agreement);
		ButterKnife.inject(this);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Only the URL is stored here; nothing loads until onCreateOptionsMenu calls setUpWebView.
		urlToLoad = extras.getString("participantAgreementUrl");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		
		// Cancelling with interruption allows a blocking request on the background thread to be
		// interrupted, and onCancelled then runs in place of onPostExecute.
		if (mUpdateParticipantAgreementSigningDateTask != null)
		{
			mUpdateParticipantAgreementSigningDateTask.cancel(true);
		}
		
		overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		optionsMenu = menu;
		
		// Inflate the menu and setup the custom refresh button
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.participant_agreement_activity_actions, optionsMenu);
	    
	    customRefreshView = menu.findItem(R.id.refresh_action_bar_item).getActionView();
	    Typefaces.overrideFonts(this, customRefreshView, Typefaces.FONT_AWESOME);
	    customRefreshView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (urlToLoad != null)
				{
					// Resetting the flag before a reload lets a page that failed earlier enable
					// the agree button once it loads cleanly.
					pageLoadSuccessful = true;
					participantAgreementWebView.loadUrl(urlToLoad);
				}
			}		
		});
	    
	    // Setup happens here rather than in onCreate, so the refresh view is already known when
	    // the first page callbacks run.
	    setUpWebView();
	    return super.onCreateOptionsMenu(menu);
	}
	
	@OnClick(R.id.iDisagreeButton)
	public void disagreeButtonClicked()
	{
		// Declining takes the same path as Back: the screen closes, any pending request is
		// cancelled and the slide-out transition plays.
		onBackPressed();
	}
	
	@OnClick(R.id.iAgreeButton)
	public void agreeButtonClicked()
	{
		mUpdateParticipantAgreementSigningDateTask = new UpdateParticipantAgreementSigningDateTask();
		mUpdateParticipantAgreementSigningDateTask.execute();
	}
	
	private void setUpWebView()
	{
		// Setup the participant agreement webview
		// - Custom webview client and webchromeclient
		// - Custom on bottom reached listener which will enable the
		//	 agree button
		participantAgreementWebView.setWebViewClient(new WebViewClient()
		{
			// Returning true blocks every navigation whose URL differs from urlToLoad, including
			// links clicked inside the page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Don't allow opening of a new url
				return !url.equals(urlToLoad);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{				
				// Get the refresh button from the optionsmenu
				if (optionsMenu != null && customRefreshView == null) customRefreshView = optionsMenu.findItem(R.id.refresh_action_bar_item).getActionView();
				// Hide the refresh button
				if (customRefreshView != null) customRefreshView.setVisibility(View.INVISIBLE);
				// Show the loading overlay
				if (participantAgreementLoadingOverlayView.getVisibility() != View.VISIBLE) UiUtils.showOverlay(ParticipantAgreementActivity.this, participantAgreementLoadingOverlayView, true, true);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) 
			{			
				// Get the refresh button from the optionsmenu
				if (optionsMenu != null && customRefreshView == null) customRefreshView = optionsMenu.findItem(R.id.refresh_action_bar_item).getActionView();
				// Show the refresh button
				if (customRefreshView != null) customRefreshView.setVisibility(View.VISIBLE);
				// Hide the loading overlay
				UiUtils.showOverlay(ParticipantAgreementActivity.this, participantAgreementLoadingOverlayView, false, true);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				// Only the flag changes, so reaching the bottom of an error page leaves the agree
				// button disabled.
				pageLoadSuccessful = false;
			}
		});	
		participantAgreementWebView.setWebChromeClient(new WebChromeClient());
		// The bottom counts as reached once at most 20 pixels of content remain below the visible
		// area.
		participantAgreementWebView.setMinDistance(20);
		participantAgreementWebView.setOnBottomReachedListener(new ParticipantAgreementWebView.OnBottomReachedListener() 
		{			
			@Override
			public void onBottomReached(View v) 
			{
				// The isEnabled check stops the fade from repeating on every later scroll near the
				// bottom while the button is already enabled.
				if (pageLoadSuccessful && iAgreeButton.isEnabled() == false)
				{
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(400);
					anim.setAnimationListener(new Animation.AnimationListener() 
					{
						@Override
						public void onAnimationStart(Animation animation) 
						{
							// Do Nothing	
						}
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							// The text is hidden only when the fade ends, because the alpha
							// animation on its own does not keep the view invisible afterwards.
							scrollBottomTextView.setVisibility(View.INVISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) 
						{
							// Do Nothing	
						}
					});
					scrollBottomTextView.startAnimation(anim);
					iAgreeButton.setEnabled(true);
				}
			}
		});
		
		pageLoadSuccessful = true;
		participantAgreementWebView.loadUrl(urlToLoad);
	}
	
	private class UpdateParticipantAgreementSigningDateTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			// Show the loading screen
			participantAgreementLoadingOverlayView.setText(getString(R.string.please_wait_text));
			UiUtils.showOverlay(ParticipantAgreementActivity.this, participantAgreementLoadingOverlayView, true, true);
			// Disable the agree button
			iAgreeButton.setEnabled(false);
			// Hide the refresh button
			customRefreshView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... nothing) 
		{
			TypedInput body;
			try
			{
				JsonObject subjectData = new JsonObject();
				// The request carries only the auth token and an empty JSON object encoded as
				// UTF-8.
				body = new TypedByteArray("application/json", subjectData.toString().getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				return false;
			}
			// This is a blocking call on the background thread. Only 200 counts as success, so 201
			// or 204, an error status or no connection show the error toast.
			Response response;
			try
			{
				response = ((AndroidWebRecorder)getApplication()).getNorvoTiaService().postAgreeToParticipantAgreement(ApiUtils.AUTH_TOKEN, body);
			}
			catch (RetrofitError e)
			{
				return false;
			}
			return response.getStatus() == 200;
		}
		
		@Override
		protected void onPostExecute(Boolean success) 
		{
			// Does nothing after cancellation. On success the study screen opens; on failure the
			// overlay hides, an error toast shows and the agree button works again.
			if (!isCancelled())
			{
				if (success)
				{
					Intent studyIntent = new Intent(ParticipantAgreementActivity.this, StudyActivity.class);
					startActivity(studyIntent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
				}
				else
				{
					UiUtils.showOverlay(ParticipantAgreementActivity.this, participantAgreementLoadingOverlayView, false, true);
					UiUtils.toast(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_LONG, Gravity.CENTER, false);
					// Enable the agree button
					iAgreeButton.setEnabled(true);
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
			// Reenable the "Agree" button
			iAgreeButton.setEnabled(true);
			// Undoes what onPreExecute set, so the user can press agree again after a cancelled
			// request.
			UiUtils.showOverlay(ParticipantAgreementActivity.this, participantAgreementLoadingOverlayView, false, true);
		}
	}
}
