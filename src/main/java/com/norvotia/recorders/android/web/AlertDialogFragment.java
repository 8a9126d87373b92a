package com.norvotia.recorders.android.web;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a text and a yes button, plus a no button when "noButtonText" is given.
 * Arguments: "dialogTitle", "dialogContent", "yesButtonText", optional "noButtonText" and the
 * optional gravities "titleGravity" and "contentGravity". The activity showing it must implement
 * AlertDialogListener, which hears which button was pressed; the dialog closes after either.
 */
public class AlertDialogFragment extends DialogFragment {

	public interface AlertDialogListener {
		void onFinishAlertDialog(boolean result, AlertDialogFragment dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AlertDialogNoBorder);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
		Bundle args = getArguments();

		TextView titleTextView = (TextView) view.findViewById(R.id.dialogTitleTextView);
		TextView contentTextView = (TextView) view.findViewById(R.id.dialogContentTextView);
		Button yesButton = (Button) view.findViewById(R.id.yesDialogButton);
		Button noButton = (Button) view.findViewById(R.id.noDialogButton);

		titleTextView.setText(args.getString("dialogTitle"));
		contentTextView.setText(args.getString("dialogContent"));
		if (args.containsKey("titleGravity")) {
			titleTextView.setGravity(args.getInt("titleGravity"));
		}
		if (args.containsKey("contentGravity")) {
			contentTextView.setGravity(args.getInt("contentGravity"));
		}

		yesButton.setText(args.getString("yesButtonText"));
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(true);
			}
		});

		String noButtonText = args.getString("noButtonText");
		if (noButtonText == null) {
			noButton.setVisibility(View.GONE);
		} else {
			noButton.setText(noButtonText);
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWith(false);
				}
			});
		}

		return view;
	}

	private void finishWith(boolean result) {
		((AlertDialogListener) getActivity()).onFinishAlertDialog(result, this);
		dismiss();
	}
}
