/*
 * Shows one task. onCreateView builds a Task from the "task_json" argument and puts its prompt
 * into the layout. setUpTaskPage then picks a TaskPage view by the task's type and adds it to the
 * scroll view. getResponse and isResponseReady forward to that page, so both need onCreateView to
 * have run first. When no response is ready, the fragment also warns the user by flashing the
 * scroll view or showing a toast.
 */
package com.norvotia.recorders.android.web;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class TaskPageFragment extends Fragment {
	/**
	 * Set only when the layout inflates; setUpTaskPage adds the page to it, and the warning flash
	 * animates its background.
	 */
	private ScrollView mIqScrollView;
	
	private TaskPage mTaskPage;
	
	private Task mTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// The argument must be a JSON object string, or Task's constructor throws.
		mTask = new Task((String)arguments.get("task_json"));
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_task_page, container, false);
		if (rootView != null) {
			((TextView)rootView.findViewById(R.id.taskPromptTextView)).setText(mTask.getPrompt());
			
			mIqScrollView = (ScrollView)rootView.findViewById(R.id.iqScrollView);
		}
		
		// Runs after the scroll view lookup, because every branch adds its page to mIqScrollView.
		setUpTaskPage(inflater.getContext());
		
		return rootView;
	}
	
	public JsonObject getResponse() {
		return mTaskPage.getResponse();
	}
	
	public TaskPage getTaskPage() {
		return mTaskPage;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public boolean isResponseReady() {
		if (mTaskPage.isResponseReady()) {
			return true;
		} else {
			Activity activity = getActivity();
			// From Honeycomb on, the scroll view background animates from the transparent to the
			// solid warning colour. With REVERSE and 3 repeats it plays four 256 ms runs, about
			// one second, and ends back on the transparent colour. Older versions show a toast
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ObjectAnimator objectAnimator = ObjectAnimator.ofObject(
						mIqScrollView, "backgroundColor", new ArgbEvaluator(),
						activity.getResources().getColor(R.color.warningTransparent),
						activity.getResources().getColor(R.color.warning));
				objectAnimator.setDuration(256);
				objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
				objectAnimator.setRepeatCount(3);
				objectAnimator.start();
			} else {
				UiUtils.toast(activity, activity.getString(R.string.please_complete_task), Toast.LENGTH_SHORT);
			}
			// The warning is only a side effect; the result is still false.
			return false;
		}
	}
	
	/**
	 * Each branch reads the keys its page needs, builds the page, adds it to the scroll view and
	 * sets the gravity of the scroll view's parent. That parent must be a LinearLayout for the
	 * cast to succeed. Likert, rating and speaking pages get CENTER; the rest get NO_GRAVITY.
	 */
	private void setUpTaskPage(Context context) {
		String taskType = mTask.getType();
		JsonObject taskJson = mTask.getJson();
		String randomization = "none";
		// A missing or non-string "randomization" key leaves "none", which is passed to the
		// list-based pages.
		try {
			randomization = taskJson.get("randomization").getAsString();
		} catch (Exception ex) { 
			randomization = "none";
		}
		if (TaskPage.TaskType.LIKERT.equals(taskType)) {
			// Likert tasks must carry "range", "min_anchor" and "max_anchor", and a missing key
			// throws. Any other range is replaced, so 7 becomes 5 and the page always gets 5.
			int range = taskJson.get("range").getAsInt();
			if (range != 5)
				range = 5;
			String minAnchor = taskJson.get("min_anchor").getAsString();
			String maxAnchor = taskJson.get("max_anchor").getAsString();
			
			mTaskPage = new LikertTaskPage(context, minAnchor, maxAnchor, range);
			
			mIqScrollView.addView((LikertTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.CENTER);
		} else if (TaskPage.TaskType.MULTI_LIKERT.equals(taskType)) {
			ArrayList<String> categories = new ArrayList<String>();
			int range = taskJson.get("range").getAsInt();
			if (range != 5)
				range = 5;
			// Each entry must be an object with a "body" string. A missing array just gives an
			// empty list.
			JsonArray categoriesJson = taskJson.getAsJsonArray("categories");
			if (categoriesJson != null) {
				for (int i = 0; i < categoriesJson.size(); i += 1) {
					categories.add(categoriesJson.get(i).getAsJsonObject().get("body").getAsString());
				}
			}
			
			mTaskPage = new MultiLikertTaskPage(context, categories, range, randomization);
			
			mIqScrollView.addView((MultiLikertTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.NO_GRAVITY);
		} else if (TaskPage.TaskType.SINGLE_CHOICE.equals(taskType)) {
			ArrayList<String> choices = new ArrayList<String>();
			JsonArray choicesJson = taskJson.getAsJsonArray("choices");
			if (choicesJson != null) {
				for (int i = 0; i < choicesJson.size(); i += 1) {
					choices.add(choicesJson.get(i).getAsJsonObject().get("body").getAsString());
				}
			}
			
			mTaskPage = new SingleChoiceTaskPage(context, choices, randomization);
			
			mIqScrollView.addView((SingleChoiceTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.NO_GRAVITY);
		} else if (TaskPage.TaskType.MULTI_CHOICE.equals(taskType)) {
			ArrayList<String> choices = new ArrayList<String>();
			JsonArray choicesJson = taskJson.getAsJsonArray("choices");
			if (choicesJson != null) {
				for (int i = 0; i < choicesJson.size(); i += 1) {
					choices.add(choicesJson.get(i).getAsJsonObject().get("body").getAsString());
				}
			}
			
			mTaskPage = new MultiChoiceTaskPage(context, choices, randomization);
			
			mIqScrollView.addView((MultiChoiceTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.NO_GRAVITY);
		} else if (TaskPage.TaskType.RANKING.equals(taskType)) {
			ArrayList<String> items = new ArrayList<String>();
			JsonArray itemsJson = taskJson.getAsJsonArray("items");
			if (itemsJson != null) {
				for (int i = 0; i < itemsJson.size(); i += 1) {
					items.add(itemsJson.get(i).getAsJsonObject().get("body").getAsString());
				}
			}
			
			mTaskPage = new RankingTaskPage(context, items, randomization);
			
			mIqScrollView.addView((RankingTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.NO_GRAVITY);
		} else if (TaskPage.TaskType.RATING.equals(taskType)) {
			int range = 5;
			// Unlike the Likert branches, a missing or unreadable "range" is ignored here and 5 is
			// kept.
			try {
				range = taskJson.get("range").getAsInt();
				if (range != 5)
					range = 5;
			} catch(Exception ex) { }
			
			mTaskPage = new RatingTaskPage(context, range);
			
			mIqScrollView.addView((RatingTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.CENTER);
		} else if (TaskPage.TaskType.TYPING.equals(taskType)) {
			mTaskPage = new TypingTaskPage(context);
			
			mIqScrollView.addView((TypingTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.NO_GRAVITY);
		} else if (TaskPage.TaskType.SPEAKING.equals(taskType)) {
			mTaskPage = new SpeakingTaskPage(context);
			
			mIqScrollView.addView((SpeakingTaskPage)mTaskPage);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.CENTER);
		} else {
			// Fall default to DoingTask
			String content = taskJson.get("content").getAsString();
			
			// Any type not matched above ends here, including "DoingTask" and the Task
			// constructor's default, and it requires a "content" string.
			mTaskPage = new DoingTaskPage(context, content);
			
			mIqScrollView.addView((DoingTaskPage)mTaskPage);
			// ScrollView extends FrameLayout, so its child takes FrameLayout params; WRAP_CONTENT
			// keeps the page at its own size.
			FrameLayout.LayoutParams svLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			((DoingTaskPage)mTaskPage).setLayoutParams(svLayoutParams);
			((LinearLayout)mIqScrollView.getParent()).setGravity(Gravity.NO_GRAVITY);
		}
	}
}
