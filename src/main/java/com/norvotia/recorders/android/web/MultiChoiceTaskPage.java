/*
 * Shows a vertical list of check boxes, one per choice string, and reports which are ticked. The
 * constructors set the choice list and randomization mode before init builds the views. init gets
 * a display order of original indices from Utils and tags each box with its original index. That
 * lets getResponse report answers in original numbering whatever the on-screen order, while
 * getRandomizationOrder reports the display order itself.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiChoiceTaskPage extends LinearLayout implements TaskPage, RandomizedTaskPage {
    /**
     * Choice texts in original order; tags and response values are positions in this list.
     */
    ArrayList<String> mChoices;
    /**
     * Display order as original indices, e.g. [2, 0, 1] shows the third choice first.
     */
    int[] indecesToUse;
    String randomization;

    public MultiChoiceTaskPage(Context context) {
        super(context);
        this.randomization="none";
        mChoices = new ArrayList<>();
        init(context);
    }

    public MultiChoiceTaskPage(Context context, final ArrayList<String> choices) {
        super(context);
        this.randomization="none";
        this.mChoices = choices;
        init(context);

    }

    public MultiChoiceTaskPage(Context context, final ArrayList<String> choices, final String randomization) {
        super(context);
        this.mChoices = choices;
        this.randomization = randomization;
        init(context);
    }

    private void init(final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.multiple_choice_multiple_answer_task_page, this, true);

        CheckBox choiceCheckBox = null;

        // Each entry indexes mChoices below, so it must lie between 0 and size minus 1.
        indecesToUse = Utils.generateIntArrayRandomization(mChoices.size(), randomization);



        for (int idx : indecesToUse) {
            choiceCheckBox = new CheckBox(context);
            choiceCheckBox.setText(mChoices.get(idx));
            // With order [2, 0, 1], ticking the top two boxes yields tags 2 and 0, not display
            // positions.
            choiceCheckBox.setTag(idx);
            choiceCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
            choiceCheckBox.setBackgroundResource(R.drawable.norvotia_choice_background_selector);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(choiceCheckBox, layoutParams);
        }
    }

    @Override
    public boolean isResponseReady() {
        // Any selection, including none, counts as a complete answer.
        return true;
    }

    @Override
    public JsonObject getResponse() {
        JsonObject responseJsonObject = new JsonObject();
        List<Integer> selectedIndices = new ArrayList<>();
        CheckBox checkBox;

        // Child 0 is the inflated page layout; the check boxes follow it
        for(int i = 1; i <= this.getChildCount(); i++){
            checkBox = (CheckBox)this.getChildAt(i);
            // When i equals the child count, getChildAt is past the end and returns null, which
            // this check skips.
            if(checkBox != null){
                if(checkBox.isChecked()){
                    selectedIndices.add((Integer)checkBox.getTag());
                }
            }
        }

        // Sorting hides the display order: tags 2 and 0 become [0, 2].
        Collections.sort(selectedIndices);

        responseJsonObject.add("body", new GsonBuilder().create().toJsonTree(selectedIndices));

        return responseJsonObject;
    }

    @Override
    public JsonObject getRandomizationOrder() {
        JsonObject randomizationJsonObject = new JsonObject();
        List<Integer> randomizationOrderList = new ArrayList<>();
        // The first element is the original index of the top box.
        for(int index : indecesToUse){
            randomizationOrderList.add(Integer.valueOf(index));
        }
        randomizationJsonObject.add("randomization_order", new GsonBuilder().create().toJsonTree(randomizationOrderList));
        return randomizationJsonObject;
    }

    @Override
    public String getRandomization()
    {
        return randomization;
    }
}
