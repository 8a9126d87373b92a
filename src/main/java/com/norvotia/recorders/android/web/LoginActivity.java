package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * The log in screen: checks the form, signs the participant in, stores the token and opens the
 * study list. A stored login whose token the server still accepts skips the form. Also sends the
 * forgotten password request and opens the sign up screen with what was typed.
 */
public class LoginActivity extends Activity {

	private EditText mEmailView;
	private EditText mPasswordView;
	private LoadingOverlayView mLoginStatusView;

	private UserLoginTask mAuthTask = null;
	private String mEmail;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mLoginStatusView = (LoadingOverlayView) findViewById(R.id.loginStatusLoadingOverlayView);

		// The keyboard's action on the password field (imeActionId login, or enter) signs in.
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent signUpIntent = new Intent(LoginActivity.this, SignUpActivity.class);
				signUpIntent.putExtra("email", mEmailView.getText().toString());
				signUpIntent.putExtra("password", mPasswordView.getText().toString());
				startActivity(signUpIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
			}
		});
		findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recoverPassword();
			}
		});

		// A stored login for this URL base skips the form if the server still accepts its token.
		if (ApiUtils.isLogInInfoAvailableForCurrentUrlBase(this)) {
			ApiUtils.reloadToken(this);
			new CheckTokenTask().execute(ApiUtils.getUsername(this), ApiUtils.AUTH_TOKEN);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
	}

	private void showProgress(String text, boolean show) {
		if (text != null) {
			mLoginStatusView.setText(text);
		}
		UiUtils.showOverlay(this, mLoginStatusView, show, true);
	}

	private void openStudyList() {
		startActivity(new Intent(this, StudyListActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
		showProgress(null, false);
	}

	/**
	 * Sets error_field_required or invalidMessage on the field when the text is empty or fails
	 * the check; returns whether it passed.
	 */
	private boolean checkField(EditText field, String text, boolean valid, int invalidMessage) {
		if (TextUtils.isEmpty(text)) {
			field.setError(getString(R.string.error_field_required));
		} else if (!valid) {
			field.setError(getString(invalidMessage));
		} else {
			field.setError(null);
			return true;
		}
		return false;
	}

	/**
	 * Checks the form with the rules of the sign up form (email holds '@', password at least 6
	 * characters), shows the errors on the fields and focuses the first, or signs in.
	 */
	void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean emailValid = checkField(mEmailView, mEmail, mEmail.contains("@"), R.string.error_invalid_email);
		boolean passwordValid = checkField(mPasswordView, mPassword, mPassword.length() >= 6, R.string.error_invalid_password);
		if (!emailValid) {
			mEmailView.requestFocus();
		} else if (!passwordValid) {
			mPasswordView.requestFocus();
		} else {
			View view = getCurrentFocus();
			if (view != null) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			showProgress(getString(R.string.login_progress_logging_in), true);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute();
		}
	}

	void recoverPassword() {
		String email = mEmailView.getText().toString();
		if (!checkField(mEmailView, email, email.contains("@"), R.string.error_invalid_email)) {
			mEmailView.requestFocus();
			return;
		}
		showProgress(getString(R.string.recovering_lost_password), true);
		new ForgottenPasswordTask().execute(email);
	}

	/**
	 * {"participant": {"email": .., "password": ..}} (password left out when null) as a JSON body.
	 */
	private static TypedByteArray participantBody(String email, String password) throws UnsupportedEncodingException {
		JsonObject participant = new JsonObject();
		participant.addProperty("email", email);
		if (password != null) {
			participant.addProperty("password", password);
		}
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("participant", participant);
		return new TypedByteArray("application/json", jsonObject.toString().getBytes("UTF-8"));
	}

	private NorvoTiaService service() {
		return ((AndroidWebRecorder) getApplication()).getNorvoTiaService();
	}

	/**
	 * Signs in. Gives TRUE on success, FALSE when the server refused it, null on any other
	 * failure (no connection, unreadable answer).
	 */
	private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Response response = service().postSignIn(participantBody(mEmail, mPassword));
				JsonObject jsonResponseBody = ApiUtils.typedInputToJsonElement(response.getBody()).getAsJsonObject();
				ApiUtils.AUTH_TOKEN = jsonResponseBody.get("authentication_token").getAsString();
				ApiUtils.storeToken(LoginActivity.this, mEmail);
				ApiUtils.URL_BASE_CHANGED = false;
				return true;
			} catch (RetrofitError e) {
				return e.getKind() == RetrofitError.Kind.HTTP ? false : null;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			mAuthTask = null;
			if (Boolean.TRUE.equals(success)) {
				openStudyList();
				return;
			}
			showProgress(null, false);
			if (success == null) {
				UiUtils.toast(LoginActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG, Gravity.CENTER, true);
			} else {
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(null, false);
		}
	}

	/**
	 * Asks the server (params: email, token) whether the stored token is still valid; a valid
	 * one opens the study list, otherwise the form stays.
	 */
	private class CheckTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.checking_login), true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Response response = service().getIsTokenValid(params[0], params[1]);
				return ApiUtils.getHttpResponseStatus(response.getStatus()) == ApiUtils.HttpResponseStatus.GOOD;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean valid) {
			if (valid) {
				openStudyList();
			} else {
				showProgress(null, false);
			}
		}
	}

	private class ForgottenPasswordTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... emails) {
			try {
				Response response = service().postForgottenPasswordRequest(participantBody(emails[0], null));
				return ApiUtils.getHttpResponseStatus(response.getStatus()) == ApiUtils.HttpResponseStatus.GOOD;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			showProgress(null, false);
			UiUtils.toast(LoginActivity.this, getString(sent ? R.string.password_email_sent : R.string.cant_recover_password),
					Toast.LENGTH_LONG, Gravity.CENTER, !sent);
		}
	}
}
