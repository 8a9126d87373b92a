/*
 * Shows one radio button per choice, in an order from Utils.generateIntArrayRandomization, and
 * reports answers by original choice index. Each button is tagged with its index in mChoices, so
 * getResponse gives that index, or JSON null when nothing is checked. getRandomizationOrder
 * reports the display order that was used.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceTaskPage extends RadioGroup implements TaskPage, RandomizedTaskPage {
    ArrayList<String> mChoices = null;
    RadioGroup mChoicesRadioGroup;
    /**
     * Original choice indices in display order, e.g. [2, 0, 1] shows the third choice first.
     */
    int[] indecesToUse;
    String randomization = "none";

    public SingleChoiceTaskPage(Context context) {
        super(context);
        mChoices = new ArrayList<String>();
        init(context);
    }

    public SingleChoiceTaskPage(Context context, ArrayList<String> choices) {
        super(context);
        this.mChoices = choices;
        init(context);
    }
    
    public SingleChoiceTaskPage(Context context, ArrayList<String> choices, String randomization) {
        super(context);
        this.mChoices = choices;
        this.randomization = randomization;
        init(context);
    }

    /**
     * With a root given and attachToRoot true, inflate returns the root, so mChoicesRadioGroup is
     * this page and the buttons become its own children.
     */
    private void init(Context context) {
        // Take this view and attach it to this view and store the resulting
        // reference, this will give the created view
        mChoicesRadioGroup = (RadioGroup) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.multiple_choice_task_page, this, true);

        if (mChoicesRadioGroup != null) {
            // Iterate through each added multiple choice element and add the
            // view as a radiobutton
            indecesToUse = Utils.generateIntArrayRandomization(mChoices.size(), randomization);
            for (int idx : indecesToUse) {
                RadioButton choiceRadioButton = new RadioButton(context);
                choiceRadioButton.setText(mChoices.get(idx));
                // The tag carries the answer, not the button's position, so picking the first
                // button shown under [2, 0, 1] reports 2.
                choiceRadioButton.setTag(Integer.valueOf(idx));

                choiceRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));

                choiceRadioButton.setBackgroundResource(R.drawable.norvotia_choice_background_selector);
                
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                
                mChoicesRadioGroup.addView(choiceRadioButton, layoutParams);
            }
        }
    }

    public JsonObject getResponse() {
        JsonObject responseJsonObject = new JsonObject();

        int radioButtonId = mChoicesRadioGroup.getCheckedRadioButtonId();
        View radioButton = mChoicesRadioGroup.findViewById(radioButtonId);

        // With nothing checked the id is -1, findViewById returns null, and the body becomes JSON
        // null.
        int selected = radioButton != null ? (Integer)radioButton.getTag() : -1;
        
        //index should be -1 for no selection
        if (selected >= 0) {
            responseJsonObject.addProperty("body", selected);
        } else {
            responseJsonObject.add("body", null);
        }

        return responseJsonObject;
    }

    public boolean isResponseReady() {
        int radioButtonId = mChoicesRadioGroup.getCheckedRadioButtonId();
        View radioButton = mChoicesRadioGroup.findViewById(radioButtonId);

        // indexOfChild returns -1 for a null view, so this stays false until a button is checked.
        return (mChoicesRadioGroup.indexOfChild(radioButton) > -1);
    }

    @Override
    public JsonObject getRandomizationOrder() {
        JsonObject randomizationJsonObject = new JsonObject();
        
        List<Integer> randomizationOrder = new ArrayList<Integer>();
        // Copied into a list so Gson writes it as an array, e.g. {"randomization_order":[2,0,1]}.
        for (int anIndexToUse : indecesToUse) {
            randomizationOrder.add(anIndexToUse);
        }
        
        randomizationJsonObject.add("randomization_order", new GsonBuilder().create().toJsonTree(randomizationOrder));
        
        return randomizationJsonObject;
    }
    
    @Override
    public String getRandomization() {
        return randomization;
    }
}
