package com.norvotia.recorders.android.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * This activity controls the sign up screen, which is used for account creation.
 */
public class SignUpActivity extends Activity
{
	@InjectView(R.id.signUpLoadingOverlayView)		LoadingOverlayView signUpLoadingOverlayView;
	@InjectView(R.id.signUpFormScrollView)			ScrollView signUpFormScrollView;
	@InjectView(R.id.signUpButton)					Button signUpButton;

	@InjectView(R.id.emailEditText)					FormEditText emailEditText;
	@InjectView(R.id.passwordEditText)				FormEditText passwordEditText;
	@InjectView(R.id.verifyPasswordEditText)		FormEditText verifyPasswordEditText;
	@InjectView(R.id.paypalEmailEditText)			FormEditText paypalEmailEditText;
	@InjectView(R.id.firstNameEditText)				FormEditText firstNameEditText;
	@InjectView(R.id.lastNameEditText)				FormEditText lastNameEditText;
	@InjectView(R.id.genderRadioGroup)				RadioGroup genderRadioGroup;
	@InjectView(R.id.anotherIdentityRadioButton)	RadioButton anotherIdentityRadioButton;
	@InjectView(R.id.genderEditText)				FormEditText genderEditText;
	@InjectView(R.id.birthDateMonthNumberPicker)	NumberPicker birthDateMonthNumberPicker;
	@InjectView(R.id.birthDateDayNumberPicker)		NumberPicker birthDateDayNumberPicker;
	@InjectView(R.id.birthDateYearNumberPicker)		NumberPicker birthDateYearNumberPicker;
	@InjectView(R.id.cityEditText)					FormEditText cityEditText;
	@InjectView(R.id.stateEditText)					FormEditText stateEditText;
	@InjectView(R.id.postalCodeEditText)			FormEditText postalCodeEditText;
	@InjectView(R.id.countryEditText)				FormEditText countryEditText;
	@InjectView(R.id.adultContentRadioGroup)		RadioGroup adultContentRadioGroup;
	@InjectView(R.id.adultContentNoRadioButton)		RadioButton adultContentNoRadioButton;
	@InjectView(R.id.adultContentYesRadioButton)	RadioButton adultContentYesRadioButton;
	@InjectView(R.id.participantAgreementCheckBox)				CheckBox participantAgreementCheckBox;
	@InjectView(R.id.participantAgreementContentTextView)		TextView participantAgreementContentTextView;
	@InjectView(R.id.participantAgreementContentLinearLayout)	LinearLayout participantAgreementContentLinearLayout;
	@InjectView(R.id.participantAgreementToggleButton)			ToggleButton participantAgreementToggleButton;
	@InjectView(R.id.birthDateErrorLayout)			RelativeLayout birthDateErrorLayout;
	@InjectView(R.id.birthDateErrorIconTextView)	TextView birthDateErrorIconTextView;

	@InjectView(R.id.webViewModalRelativeLayout)	RelativeLayout webViewModalRelativeLayout;
	@InjectView(R.id.refreshWebViewButton)			Button refreshWebViewButton;
	@InjectView(R.id.closeWebViewButton)			Button closeWebViewButton;
	@InjectView(R.id.signUpWebView)					WebView signUpWebView;
	@InjectView(R.id.fullParticipantAgreementButton) Button fullParticipantAgreementButton;
	@InjectView(R.id.signUpWebViewProgressBar) ProgressBar signUpWebViewProgressBar;

	private UserSignUpTask userSignUpTask;	// for sign up step of creating a user account
	
	private String email;		// string representing the newly typed email
	private String password;	// string representing the newly typed password
	private String paypalEmail;	// string representing the newly typed PayPal email
	private String firstName;	// the participant's new first name
	private String lastName;	// the participant's new last name
	private String gender;		// the participant's new gender
	private String birthDate;	// the participant's new birth date
	private String city;		// the participant's new city
	private String state;		// the participant's new state
	private String postalCode;	// the participant's new postal code
	private String country;		// the participant's new country
	private String adultContent;			// whether or not to allow viewing of adult target content
	private String participantAgreement;	// whether the participant agrees to the participant agreement

	/**
	 * Called when the activity is first created. Initializes views and sets up
	 * controllers and listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// add up button to action bar if it's supported
		UiUtils.addUpButton(this);

		// setContentView must come before ButterKnife.inject, which looks the views up in the
		// content view.
		setContentView(R.layout.activity_sign_up);
		
		// bind views in layout to class fields
		ButterKnife.inject(this);

		// prefill email address if passed in the intent
		try
		{
			// getExtras() is null when the intent carries no extras; the catch then leaves the
			// field as the layout set it.
			String em = getIntent().getExtras().getString("email", "");
			emailEditText.theEditText.setText(em);
		} catch (Exception e) {
		}

		// pre-fill password if passed in the intent
		try
		{
			String pw = getIntent().getExtras().getString("password", "");
			passwordEditText.theEditText.setText(pw);
		} catch (Exception e) {
		}
		
		// set up controllers and listeners
		anotherIdentityRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// open the text field for another gender option if it is selected
				genderEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				genderEditText.setEnabled(isChecked);
				genderEditText.setHint(isChecked ? getString(R.string.please_specify) : "");
				if (isChecked)
				{
					// Focus comes first so the soft keyboard opens for this field.
					genderEditText.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(genderEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		// The keyboard's next action goes from last name straight to city, skipping the gender and
		// birth date controls.
		lastNameEditText.setNextFocusDownId(cityEditText.getId());

		// set up birth date picker
		Calendar today = Calendar.getInstance();
		birthDateMonthNumberPicker.setMinValue(0);
		birthDateMonthNumberPicker.setMaxValue(11);
		birthDateMonthNumberPicker.setValue(today.get(Calendar.MONTH));
		// NumberPicker needs at least max - min + 1 = 12 names here, ordered from January to match
		// Calendar.MONTH.
		birthDateMonthNumberPicker.setDisplayedValues(getResources().getStringArray(R.array.months_abbreviated_array));
		birthDateMonthNumberPicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Month and year both change the number of days, so the day limit is refreshed
				// before the age check reads the day value.
				updateDayNumberPickerLimit();
				updateAdultContentAvailability();
			}
		});
		birthDateDayNumberPicker.setMinValue(1);
		birthDateDayNumberPicker.setValue(1);
		birthDateDayNumberPicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				updateAdultContentAvailability();
			}
		});
		// Birth years run from 1898 to the current year, so a future year cannot be picked.
		birthDateYearNumberPicker.setMinValue(1898);
		birthDateYearNumberPicker.setMaxValue(today.get(Calendar.YEAR));
		// Today's month, day 1 and 13 years back passes the 13-year check in isInputValid but not
		// the 18-year one, which is why the adult content buttons start disabled below.
		birthDateYearNumberPicker.setValue(today.get(Calendar.YEAR) - 13); // youngest possible
																			// value is 13 in this
																			// picker by default
		birthDateYearNumberPicker.setOnValueChangedListener(new OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				updateDayNumberPickerLimit();
				updateAdultContentAvailability();
			}
		});
		// This runs once so the day limit fits the default month and year before any user change,
		// for example 29 for February 2000 and 28 for February 1900. NumberPicker pulls a day
		// above a lowered maximum down to the new maximum.
		updateDayNumberPickerLimit();
		
		// disable 'no' and 'yes' adult content radio buttons since default is 13 years old user
		adultContentNoRadioButton.setEnabled(false);
		adultContentNoRadioButton.setAlpha(0.5f);
		adultContentYesRadioButton.setEnabled(false);
		adultContentYesRadioButton.setAlpha(0.5f);

		// set up participant agreement toggle button
		String participantAgreementContent = getString(R.string.participant_agreement_content)
				.replace("\n", "<br />");
		participantAgreementContentTextView.setText(Html.fromHtml(participantAgreementContent));
		participantAgreementContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
		Typefaces.overrideFonts(this, participantAgreementToggleButton, Typefaces.FONT_AWESOME);
		participantAgreementToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// expand the participant agreement
					participantAgreementContentLinearLayout.setVisibility(View.VISIBLE);
				    final int targetHeight;
				    // The view is measured while visible to get its full height, then set to 0 so
				    // the animation can grow it.
				    participantAgreementContentLinearLayout.measure(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				    targetHeight = participantAgreementContentLinearLayout.getMeasuredHeight();
				    participantAgreementContentLinearLayout.getLayoutParams().height = 0;

				    Animation animation = new Animation()
				    {
				        @Override
				        protected void applyTransformation(float interpolatedTime, Transformation t)
				        {
					        // The last frame switches to WRAP_CONTENT instead of the measured
					        // pixels, so the block can still resize afterwards. With targetHeight
					        // 400, time 0.25 gives 100.
					        participantAgreementContentLinearLayout.getLayoutParams().height =
									interpolatedTime == 1
									? LayoutParams.WRAP_CONTENT
									: (int) (targetHeight * interpolatedTime);
						    participantAgreementContentLinearLayout.requestLayout();
				        }

				        // This returns true because the height changes on every frame.
				        @Override
				        public boolean willChangeBounds()
				        {
				            return (true);
				        }
				    };
				    animation.setInterpolator(new AccelerateInterpolator());
				    animation.setDuration(150); // ms
				    participantAgreementContentLinearLayout.startAnimation(animation);
				}
				else
				{
					// collapse the participant agreement
					final int initialHeight = participantAgreementContentLinearLayout.getMeasuredHeight();
				    Animation animation = new Animation()
				    {
				        @Override
				        protected void applyTransformation(float interpolatedTime, Transformation t)
				        {
				            // At the end the view is hidden rather than sized to 0; the next
				            // expand resets the height to 0 anyway. With initialHeight 400, time
				            // 0.75 gives 400 - 300 = 100.
				            if(interpolatedTime == 1)
				            {
				            	participantAgreementContentLinearLayout.setVisibility(View.GONE);
				            }
				            else
				            {
				            	participantAgreementContentLinearLayout.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					            participantAgreementContentLinearLayout.requestLayout();
				            }
				        }

				        @Override
				        public boolean willChangeBounds()
				        {
				            return (true);
				        }
				    };
				    animation.setAnimationListener(new AnimationListener()
				    {
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// This hides the view as well, matching the final frame of
							// applyTransformation.
							participantAgreementContentLinearLayout.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}

				    });
				    animation.setInterpolator(new DecelerateInterpolator());
				    animation.setDuration(200); // ms
				    participantAgreementContentLinearLayout.startAnimation(animation);
				}
			}
		});

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);

		// set the keyboard types of the form fields
		emailEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		verifyPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		paypalEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		firstNameEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		lastNameEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		genderEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		cityEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		stateEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		postalCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		countryEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		stateEditText.setAutocompleteContent(getResources().getStringArray(R.array.us_states_array));
		countryEditText.setAutocompleteContent(getResources().getStringArray(R.array.countries_array));

		// the country field is the last one in the form
		countryEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// use the FontAwesome font where FontAwesome TextViews/EditTexts are relevant
		Typefaces.overrideFonts(this, birthDateErrorIconTextView, Typefaces.FONT_AWESOME);
		Typefaces.overrideFonts(this, refreshWebViewButton, Typefaces.FONT_AWESOME);
		Typefaces.overrideFonts(this, closeWebViewButton, Typefaces.FONT_AWESOME);
		
		// set the PayPal email hint
		paypalEmailEditText.setHint(getString(R.string.sign_up_paypal_email_hint));
		
		// don't allow touches to pass to the view below the modal/overlay if it is open
		webViewModalRelativeLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// consume all touches while the WebView modal is open
				return true;
			}
		});

		// keep url links inside the WebView instead of opening them in the device's browser
		signUpWebView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {	    	
		    	return false; // do not consume the event and allow the default action
		    }
		});
		signUpWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// This cancels a fade left from an earlier load, so the bar shows again for a new
				// page.
				signUpWebViewProgressBar.clearAnimation();
				if (signUpWebViewProgressBar.getVisibility() == View.INVISIBLE)
					signUpWebViewProgressBar.setVisibility(View.VISIBLE);
				signUpWebViewProgressBar.setProgress(progress);
				
				if (progress == 100)
				{
			        // The bar hides about 1250 ms after progress reaches 100: a 500 ms delay plus
			        // a 750 ms fade.
			        AlphaAnimation fadeOutAlphaAnimation = new AlphaAnimation(1, 0);
			        fadeOutAlphaAnimation.setInterpolator(new DecelerateInterpolator());
			        fadeOutAlphaAnimation.setStartOffset(500); // offset the start by 1/2 second
			        fadeOutAlphaAnimation.setDuration(750);
			        fadeOutAlphaAnimation.setAnimationListener(new AnimationListener()
			        {
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							signUpWebViewProgressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}
			        });
			        signUpWebViewProgressBar.startAnimation(fadeOutAlphaAnimation);
				}
			}
		});
	}

	/**
	 * Called when back button or up button of action bar pressed.
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 *
	 * @return true if menu item was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up behaves exactly like back, including closing the open web page modal.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Specifies what to do when the back button is pressed.
	 */
	@Override
	public void onBackPressed()
	{
		if (webViewModalRelativeLayout.getVisibility() == View.VISIBLE)
		{
			// close WebView modal when backing out of it
			closeWebViewModal();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * When finishing this activity, override the pending transition so that the activity
	 * slides out to the right.
	 */
	@Override
	public void finish()
	{
		super.finish();
		// This is called after super.finish() so the slide-out replaces the default exit
		// animation.
		overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
	}

	/**
	 * Update the number picker's maximum range to make sure they don't select a nonexistent date
	 * like February 30.
	 */
	private void updateDayNumberPickerLimit()
	{
		// update the maximum dates of the day number picker to the max days in the current month and year
		// we want the upper bound actually from the calendar of the selected year and month
		// Calendar.getActualMaximum() returns the maximum value in a numeric range for a particular
		// field of Calendar, which is a dynamic value depending on what that field's maximum range
		// would be given another already specified calendar field, e.g., days in a month
		Calendar calendar = new GregorianCalendar(
				birthDateYearNumberPicker.getValue(), birthDateMonthNumberPicker.getValue(), 1);
		// Sets the maximum/upper inclusive limit for this NumberPicker
		birthDateDayNumberPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Helper function to disable the adult content radio buttons and select 'No' if the user is
	 * under the age of 18 and conversely enable them if the user is 18 or older.
	 */
	private void updateAdultContentAvailability()
	{
		int year = birthDateYearNumberPicker.getValue();
		int month = birthDateMonthNumberPicker.getValue();
		int day = birthDateDayNumberPicker.getValue();
		// The picked date is at midnight, while eighteenYearsAgo keeps the current time of day.
		// Someone turning 18 today therefore compares as not after it and counts as 18.
		Calendar selectedDate = new GregorianCalendar(year, month, day);
		
		// current date minus 18 years
		Calendar eighteenYearsAgo = Calendar.getInstance();
		eighteenYearsAgo.add(Calendar.YEAR, -18);
		
		// returns the value 0 if the argument Date is equal to this Date; a value less than 0 if
		// this Date is before the Date argument; and a value greater than 0 if this Date is after
		// the Date argument
		if (selectedDate.compareTo(eighteenYearsAgo) == 1 && adultContentNoRadioButton.isEnabled())
		{
			// user is under 18, so disable the buttons and select "No"
			adultContentNoRadioButton.setEnabled(false);
			// The enabled state of the No button records which branch last ran. Checking it keeps
			// No from being re-selected on every picker change while the user is under 18, and
			// leaves an adult's own choice alone.
			adultContentNoRadioButton.setAlpha(0.50f);
			adultContentYesRadioButton.setEnabled(false);
			adultContentYesRadioButton.setAlpha(0.50f);
			adultContentRadioGroup.check(adultContentNoRadioButton.getId());
		}
		else if (selectedDate.compareTo(eighteenYearsAgo) <= 0 && !adultContentNoRadioButton.isEnabled())
		{
			// user is 18 or older now, so re-enable the buttons
			adultContentNoRadioButton.setEnabled(true);
			// Re-enabling leaves No checked, so an adult has to pick Yes explicitly.
			adultContentNoRadioButton.setAlpha(1);
			adultContentYesRadioButton.setEnabled(true);
			adultContentYesRadioButton.setAlpha(1);
		}
	}

	@OnClick(R.id.fullParticipantAgreementButton)
	void openParticipantAgreement()
	{
		openWebViewModal("https://www.recorder-app.example/participant-agreement/");
	}

	/**
	 * Loads a web page in the WebView and shows the WebView modal with an animation.
	 * 
	 * @param url URL of the page to load
	 */
	void openWebViewModal(final String url)
	{
		// have to load and clear an empty page in WebView before looking at next page
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			signUpWebView.clearView();
		else
			signUpWebView.loadUrl("about:blank");
		// load desired URL on the UI thread after a slight delay
		signUpWebView.postDelayed(new Runnable()
		{
		    @Override
		    public void run()
		    {
	    		// View.postDelayed runs this on the main thread 50 ms after the call, so the URL
	    		// loads after the cleared or blank page set above. runOnUiThread on the main
	    		// thread runs the load at once.
	    		runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
				    	signUpWebView.loadUrl(url);
				    }
	
				});
		    }

		}, 50);

		// don't show overlay right away
		webViewModalRelativeLayout.postDelayed(new Runnable()
		{
		    @Override
		    public void run()
		    {
	    		// The overlay starts showing at 25 ms, before the URL load at 50 ms.
	    		runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
				    	UiUtils.showOverlay(SignUpActivity.this, webViewModalRelativeLayout,
				    			true, true);
				    }

				});
		    }

		}, 25);
	}

	/**
	 * Animates the WebView's modal closed.
	 */
	@OnClick(R.id.closeWebViewButton)
	void closeWebViewModal()
	{
		UiUtils.showOverlay(this, webViewModalRelativeLayout, false, true);
	}
	
	/**
	 * Reloads the page in the WebView.
	 */
	@OnClick(R.id.refreshWebViewButton)
	void refreshWebView()
	{
		signUpWebView.reload();
	}

	/**
	 * Act upon the signing up button being pressed: perform sign up step.
	 */
	@SuppressWarnings("unchecked")
	@OnClick(R.id.signUpButton)
	void signUp()
	{
		// disable signUpButton temporarily to avoid double clicks
		signUpButton.setEnabled(false);
		
		// Check if soft keyboard is active and hide if necessary
		InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
		View view = getCurrentFocus();
		if (view != null)
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		
		// validate form information
		if (isInputValid())
		{
			// it's a valid form - great, now proceed with the sign up
			userSignUpTask = (UserSignUpTask) new UserSignUpTask().execute();
		}
		else
		{
			// form input has errors, enable button to accept user's input again
			signUpButton.setEnabled(true);
		}
	}
	
	/**
	 * Check whether signup form input is valid; ensure valid email address was entered and that
	 * password is longer than 5 characters. Also sets up the error messages and moves focus to
	 * the first invalid input.
	 * 
	 * @return true if form input is valid; false otherwise
	 */
	private boolean isInputValid()
	{
		// proceed turns false at the first failure, and firstInvalidView holds that first failing view.
		// Every check still runs, so each field shows or clears its own error.
		boolean proceed = true;
		View firstInvalidView = null;

		// check email is valid
		email = emailEditText.getTextString();
		// The only rule applied to the email here is that it contains '@'.
		if (!email.contains("@"))
		{
			emailEditText.setError(getString(R.string.form_validation_email));
			if (proceed) // only focus the first invalid input maintaining
						// this order of operations
			{
				proceed = false;
				firstInvalidView = emailEditText;
			}
		}
		else emailEditText.setError(null);
		
		// check password is valid and matches password verification
		password = passwordEditText.getTextString();
		// The password needs at least 6 characters; only the length is checked.
		if (password.length() < 6)
		{
			passwordEditText.setError(getString(R.string.form_validation_password));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = passwordEditText;
			}
		}
		else passwordEditText.setError(null);
		String passwordVerification = verifyPasswordEditText.getTextString();
		// This is compared even when the password itself failed, so both fields can show errors at
		// once.
		if (!passwordVerification.equals(password)) // passwords must match
		{
			verifyPasswordEditText.setError(getString(R.string.form_validation_password_verification));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = verifyPasswordEditText;
			}
		}
		else verifyPasswordEditText.setError(null);
		
		// check PayPal email is valid
		paypalEmail = paypalEmailEditText.getTextString();
		if (!paypalEmail.isEmpty() && !paypalEmail.contains("@")) // ignore blank field, but invalid if
											// filled and is not an email address
		{
			paypalEmailEditText.setError(getString(R.string.form_validation_email));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = paypalEmailEditText;
			}
		}
		else paypalEmailEditText.setError(null);
		// This is applied after validation, so the placeholder text is sent instead of an empty
		// string.
		if (paypalEmail.isEmpty()) paypalEmail = "Not provided"; // if email is blank not provided

		firstName = firstNameEditText.getTextString();
		if (firstName.isEmpty()) // can't be blank
		{
			firstNameEditText.setError(getString(R.string.form_validation_first_name));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = firstNameEditText;
			}
		}
		else firstNameEditText.setError(null);
		lastName = lastNameEditText.getTextString(); // allow blank last name
		gender = Utils.getRadioGroupCheckedButtonText(genderRadioGroup);
		// This compares the checked button's displayed text, so the button label and this string
		// resource must stay identical.
		if (gender.equals(getString(R.string.specify_another_identity))) // use the typed gender
																				// if another
																				// identity is
																				// selected
		{
			gender = genderEditText.getTextString();
			if (gender.isEmpty()) // can't be blank
			{
				genderEditText.setError(getString(R.string.form_validation_gender));
				if (proceed)
				{
					proceed = false;
					firstInvalidView = genderEditText;
				}
			}
			else genderEditText.setError(null);
		}
		else genderEditText.setError(null);

		// validate birth date
		int year = birthDateYearNumberPicker.getValue();
		int month = birthDateMonthNumberPicker.getValue();
		int day = birthDateDayNumberPicker.getValue();
		// The picker month is 0-based, so 1 is added. Year 1990, month index 0 and day 5 give
		// "1990-01-05".
		birthDate = String.format("%04d", year) + "-" + String.format("%02d", month + 1)
				+ "-" + String.format("%02d", day);
		// This starts from now, so its time of day matches youngestDateValid. A 13th birthday
		// today gives a difference of 0 and passes.
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.YEAR, year);
		selectedDate.set(Calendar.MONTH, month);
		selectedDate.set(Calendar.DAY_OF_MONTH, day);
		Calendar youngestDateValid = Calendar.getInstance();
		youngestDateValid.set(Calendar.YEAR, youngestDateValid.get(Calendar.YEAR) - 13); // must
																			// be
																			// at
																			// least
																			// 13
																			// years
																			// old
		if (youngestDateValid.getTimeInMillis() - selectedDate.getTimeInMillis() < 0)
		{
			birthDateErrorLayout.setVisibility(View.VISIBLE);
			if (proceed)
			{
				proceed = false;
				// The month picker is not a FormEditText, so only scrolling applies to it below.
				firstInvalidView = birthDateMonthNumberPicker;
			}
		}
		else birthDateErrorLayout.setVisibility(View.GONE);
		city = cityEditText.getTextString();
		if (city.isEmpty()) // can't be blank
		{
			cityEditText.setError(getString(R.string.form_validation_city));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = cityEditText;
			}
		}
		else cityEditText.setError(null);
		state = stateEditText.getTextString(); // allow blank state
		postalCode = postalCodeEditText.getTextString();
		if (postalCode.isEmpty()) // can't be blank
		{
			postalCodeEditText.setError(getString(R.string.form_validation_postal_code));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = postalCodeEditText;
			}
		}
		else postalCodeEditText.setError(null);
		country = countryEditText.getTextString();
		if (country.isEmpty()) // can't be blank
		{
			countryEditText.setError(getString(R.string.form_validation_country));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = countryEditText;
			}
		}
		else countryEditText.setError(null);
		
		// One adult content button must be checked when this runs.
		String adultContentOption = ((RadioButton)
				adultContentRadioGroup.findViewById(adultContentRadioGroup.getCheckedRadioButtonId()))
				.getText().toString();
		// The value is sent as the text "true" or "false"; any label other than the No string
		// counts as "true".
		adultContent = adultContentOption.equals(getString(R.string.no)) ? "false" : "true";
		
		// The agreement is sent as the text "true" or "false", not as a JSON boolean.
		participantAgreement = Boolean.toString(participantAgreementCheckBox.isChecked());
		if (!participantAgreementCheckBox.isChecked())
		{
			participantAgreementCheckBox.setTextColor(getResources()
					.getColor(R.color.editTextError));
			if (proceed)
			{
				proceed = false;
				firstInvalidView = participantAgreementCheckBox;
			}
		}
		else
		{
			participantAgreementCheckBox.setTextColor(getResources()
					.getColor(R.color.black));
		}
		
		// firstInvalidView is set together with proceed, so it is not null here.
		if (!proceed && firstInvalidView != null)
		{
			// did a text field not pass the validator? open the soft keyboard to show the error
			if (firstInvalidView instanceof FormEditText)
			{
				// toggle soft keyboard for field in error so that user knows what field has the error
				InputMethodManager inputMethodManager = (InputMethodManager)
	                    getSystemService(Context.INPUT_METHOD_SERVICE); 
				// SHOW_FORCED keeps the keyboard up until it is hidden explicitly. A toggle hides
				// the keyboard if it is already shown.
				inputMethodManager.toggleSoftInputFromWindow(
					    firstInvalidView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

				// scroll to the field in error
				signUpFormScrollView.scrollTo(0, firstInvalidView.getBottom());
		    }
			else if (firstInvalidView instanceof CheckBox)
			{
				// scroll to the bottom since the checkbox is right above the sign up button
				signUpFormScrollView.fullScroll(View.FOCUS_DOWN);
			}
			else
			{
				// scroll to the view in error
				signUpFormScrollView.scrollTo(0, firstInvalidView.getBottom());
			}
				
			// remove simultaneous focus before transferring
			View view = getCurrentFocus();
		    if (view != null)
		    	view.clearFocus();
			// Focus is cleared first so requestFocus actually moves it to the failing view.
			firstInvalidView.requestFocus();
		}

		return proceed;
	}
	
	/**
	 * Helper function that animates (fade to and fade from invisible and visible) the loading
	 * overlay that spans the activity when the user is signing up.
	 * 
	 * @param show true if overlay should fade in and be shown, false if it should fade out
	 *        and be hidden
	 */
	@SuppressLint("NewApi")
	private void showOverlay(final boolean show)
	{
		// ViewPropertyAnimator is only used from HONEYCOMB_MR2 on; below that the overlay just
		// switches visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// the ViewPropertyAnimator APIs are the simplest way to animate views
			signUpLoadingOverlayView.setVisibility(View.VISIBLE);
			// The overlay is made visible first so a fade-in can be seen; on fade-out it becomes
			// GONE only when the fade ends. Each call replaces the previous listener.
			signUpLoadingOverlayView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					signUpLoadingOverlayView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			// no animation before Android 3.2
			signUpLoadingOverlayView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Asynchronous task that signs up a new participant.
	 */
	public class UserSignUpTask extends AsyncTask<Void, Void, JsonObject>
	{
		@Override
		protected void onPreExecute()
		{
			// disable signUpButton temporarily to avoid double clicks
			signUpButton.setEnabled(false);
			
			// show loading overlay to let user know that the app is doing something
			showOverlay(true);
		}

		@Override
		protected JsonObject doInBackground(Void... params)
		{
			// This runs off the main thread but reads the activity fields that isInputValid()
			// filled on the main thread before execute().
			JsonObject jsonObject;
			try
			{
				jsonObject = new JsonObject();
				JsonObject participant = new JsonObject();
				JsonObject demographics = new JsonObject();
				participant.addProperty("email", email);
				participant.addProperty("password", password);
				participant.addProperty("paypal_email", paypalEmail);
				participant.addProperty("first_name", firstName);
				participant.addProperty("last_name", lastName);
				demographics.addProperty("gender", gender);
				demographics.addProperty("birth_date", birthDate);
				demographics.addProperty("city", city);
				demographics.addProperty("state", state);
				demographics.addProperty("postal_code", postalCode);
				demographics.addProperty("country", country);
				demographics.addProperty("adult_content", adultContent);
				participant.add("demographics", demographics);
				// The body shape is {"participant": {email, password, paypal_email, first_name,
				// last_name, "demographics": {...}}, "agreement": "true" or "false"}.
				jsonObject.add("participant", participant);
				jsonObject.addProperty("agreement", participantAgreement);
				// UTF-8 is always supported on the Java platform, so the catch below is not
				// expected to run.
				TypedInput in = new TypedByteArray("application/json",
						jsonObject.toString().getBytes("UTF-8"));
				Response response;
				try
				{
					response = ((AndroidWebRecorder) getApplication()).getNorvoTiaService()
							.postSignUp(in);
				}
				catch (RetrofitError e)
				{
					// A refused sign up (422) returns the server's field errors. Any other status
					// or no connection returns null, and onPostExecute then shows the generic
					// error toast.
					if (e.getResponse() == null || e.getResponse().getStatus() != 422)
						return null;
					return ApiUtils.typedInputToJsonElement(e.getResponse().getBody()).getAsJsonObject();
				}
				if (response.getStatus() == 200) // success
				{
					JsonElement jElement;
					jElement = ApiUtils.typedInputToJsonElement(response.getBody());
					JsonObject jsonResponseBody = jElement.getAsJsonObject();
					// The token goes into the static ApiUtils.AUTH_TOKEN before storeToken is
					// called with the email.
					ApiUtils.AUTH_TOKEN = jsonResponseBody.get(
							"authentication_token").getAsString();
			        ApiUtils.storeToken(SignUpActivity.this, email);
					ApiUtils.URL_BASE_CHANGED = false;

					// post device_advertising_id after sign up
					JsonObject idJsonObject = new JsonObject();
					// This second request uses the new token. Its response is not inspected and its
					// failure is ignored, so it does not change the sign up outcome.
					idJsonObject.addProperty("device_advertising_id",
							ApiUtils.getUniqueDeviceId(SignUpActivity.this));
					TypedInput idIn = new TypedByteArray("application/json", 
							idJsonObject.toString().getBytes("UTF-8"));
					try
					{
						((AndroidWebRecorder) getApplication()).getNorvoTiaService()
								.putDeviceAdvertisingId(ApiUtils.AUTH_TOKEN, idIn);
					}
					catch (RetrofitError e)
					{
					}

					// The whole body is passed on, and onPostExecute reads the token from it
					// again.
					return jsonResponseBody;
				}
			}
			catch (UnsupportedEncodingException e)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(JsonObject jsonResponseBody)
		{
			String token = null;
			// Field errors come without a token.
			if (jsonResponseBody != null && jsonResponseBody.has("authentication_token"))
				token = jsonResponseBody.get("authentication_token").getAsString();
			// Success leaves the overlay showing and the button disabled while StudyListActivity
			// opens over this one.
			if (token != null)
			{
				// signed up successfully, start the study list activity
				Intent studyListIntent = new Intent(SignUpActivity.this, StudyListActivity.class);
				startActivityForResult(studyListIntent, 0);
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
			}
			else
			{
				if (jsonResponseBody != null)
				{
					// apply errors appropriately depending on JSON response body from server
					View firstErrorView = null;
					// Server errors are keyed by field name. Every matching field gets an error,
					// but focus goes to the first in the order email, password, first_name, age,
					// agreement.
					if (jsonResponseBody.has("email"))
					{
						boolean emailExists = false;
						try
						{
							JsonArray emailError = jsonResponseBody.getAsJsonArray("email");
							// Only the exact text "has already been taken" as the first element
							// selects the email-exists message. A missing or non-array value falls
							// back to the general email message.
							if (emailError.get(0).getAsString().equals("has already been taken"))
								emailExists = true;
						}
						catch (Exception e) {}
						if (emailExists)
						{
							emailEditText.setError(
									getString(R.string.form_validation_email_exists));
						}
						else
						{
							emailEditText.setError(
									getString(R.string.form_validation_email));	
						}
						if (firstErrorView == null)
							firstErrorView = emailEditText;
					}
					if (jsonResponseBody.has("password"))
					{
						passwordEditText.setError(getString(R.string.form_validation_password));
						if (firstErrorView == null)
							firstErrorView = passwordEditText;
					}
					if (jsonResponseBody.has("first_name"))
					{
						firstNameEditText.setError(
								getString(R.string.form_validation_first_name));
						if (firstErrorView == null)
							firstErrorView = firstNameEditText;
					}
					if (jsonResponseBody.has("age"))
					{
						birthDateErrorLayout.setVisibility(View.VISIBLE);
						if (firstErrorView == null)
							firstErrorView = birthDateMonthNumberPicker;
					}
					if (jsonResponseBody.has("agreement"))
					{
						participantAgreementCheckBox.setTextColor(getResources()
								.getColor(R.color.editTextError));
						if (firstErrorView == null)
							firstErrorView = participantAgreementCheckBox;
					}
					if (firstErrorView != null)
					{
						if (firstErrorView instanceof FormEditText)
						{
							// toggle soft keyboard for the first error so that user knows what field has the error
							InputMethodManager inputMethodManager = (InputMethodManager)
				                    getSystemService(Context.INPUT_METHOD_SERVICE); 
							inputMethodManager.toggleSoftInputFromWindow(
								    firstErrorView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

							// scroll to the field in error
							signUpFormScrollView.scrollTo(0, firstErrorView.getBottom());
					    }
						else if (firstErrorView instanceof CheckBox)
						{
							// scroll to the bottom since the checkbox is right above the sign up button
							signUpFormScrollView.fullScroll(View.FOCUS_DOWN);
						}
						else
						{
							// scroll to the view in error
							signUpFormScrollView.scrollTo(0, firstErrorView.getBottom());
						}

						// move focus to the first error
						View view = getCurrentFocus();
					    if (view != null)
					    	view.clearFocus();
						firstErrorView.requestFocus();
					}
				}
				else
				{
					// A null body means the status was neither 200 nor 422, there was no
					// connection, or the encoding failed.
					UiUtils.toast(SignUpActivity.this,
							getString(R.string.something_went_wrong),
							Toast.LENGTH_LONG, Gravity.CENTER, true);
				}

				// dismiss overlay, enable button to accept user's input again
				showOverlay(false);
				// After the click handler disables the button, it becomes enabled again only here,
				// in onCancelled, or when validation fails.
				signUpButton.setEnabled(true);
			}
		}

		/**
		 * A cancelled task restores the form the same way as a failed attempt.
		 */
		@Override
		protected void onCancelled()
		{
			// dismiss overlay, enable button to accept user's input again
			showOverlay(false);
			signUpButton.setEnabled(true);
		}
	}
}
