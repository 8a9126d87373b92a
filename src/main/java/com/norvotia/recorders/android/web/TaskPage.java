/*
 * Contract shared by the task page views: getResponse supplies the answer and isResponseReady says
 * whether one exists. TaskType holds the "type" strings that TaskPageFragment matches to choose a
 * page class.
 */
package com.norvotia.recorders.android.web;

import com.google.gson.JsonObject;

public interface TaskPage {
	public class TaskType {
		public static final String DOING = "DoingTask";
		public static final String RATING = "RatingTask";
		public static final String MULTI_LIKERT = "MultiLikertTask";
		public static final String RANKING = "RankingTask";
		public static final String LIKERT = "LikertTask";
		public static final String SPEAKING = "SpeakingTask";
		public static final String TYPING = "TypingTask";
		public static final String MULTI_CHOICE = "MultiChoiceTask";
		public static final String SINGLE_CHOICE = "SingleChoiceTask";
	}
	public JsonObject getResponse();
	public boolean isResponseReady();
}
