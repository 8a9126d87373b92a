/*
 * Shows the application's current study: its nickname or date, a subtitle, and the scenario
 * rendered from HTML. A button opens OverviewActivity with a slide-in animation. The Up button is
 * routed through onBackPressed, so both ways out share the same slide-out animation.
 */
package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class StudyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        UiUtils.addUpButton(this);
        
        // Get current study if one exists.
		Study study = ((AndroidWebRecorder) getApplication()).getCurrentStudy();
        // Finishing before setContentView means no view is touched when there is no current study.
        if (study == null) {
            finish();
            return;
        }

		setContentView(R.layout.activity_study);

        TextView studyDateTextView = (TextView) findViewById(R.id.studyDate);
        studyDateTextView.setText(study.getDate());
		String subTitle;

		// With a nickname, the date sits in its own view; without one, the date takes the nickname
		// slot and the date view is hidden, INVISIBLE keeping its space in the layout.
		if (study.getNickname() != null) {
			((TextView) findViewById(R.id.studyNickname)).setText(study.getNickname());
		}
		else {
    		((TextView) findViewById(R.id.studyNickname)).setText(study.getDate());
            studyDateTextView.setVisibility(View.INVISIBLE);
		}

		// Web studies show their URL; other studies show the app name, or a fixed string when
		// getFullAppName returns "".
		subTitle = study.getUrl();
		if (! study.isWeb()) {
			subTitle = study.getFullAppName();
			if (subTitle.isEmpty()) {
				subTitle = getString(R.string.mobile_application_study_subtitle_text);
			}
		}
		((TextView) findViewById(R.id.studyUrl)).setText(subTitle);

		String scenario = study.getScenario();

		((TextView) findViewById(R.id.studyScenario)).setText(Html.fromHtml(scenario));

		Button continueToOverviewButton = (Button) findViewById(R.id.continueToOverviewButton);
		continueToOverviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent overviewIntent = new Intent(StudyActivity.this, OverviewActivity.class);
				startActivity(overviewIntent);
				// The new screen slides in from the right while this one stays put.
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
			}

		});

    }

    // Gives Up button functionality
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// android.R.id.home is the Up button's id, so Up closes this screen the same way Back
		// does.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the exit uses the slide-out-right animation.
		this.overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
	}
}
