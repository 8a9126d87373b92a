/*
 * Builds a rating page with one row per category, each holding a label and a spinner offering
 * "--", the numbers 1 to mRange and an N/A entry. Rows may be shown in randomized order, but each
 * spinner is tagged with its category's original index, so onItemSelected records the value into
 * mChoices at that original position. isResponseReady and getResponse read mChoices, which stays
 * in original category order regardless of display, and getRandomizationOrder reports the display
 * order used.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MultiLikertTaskPage extends LinearLayout implements TaskPage, RandomizedTaskPage, AdapterView.OnItemSelectedListener {
    ArrayList<String> mCategories;
    /**
     * Rating per original category index: null means not yet rated ("--"), -1 means N/A, otherwise
     * a value from 1 to mRange.
     */
    ArrayList<Integer> mChoices;
    /**
     * Highest rating offered; the category-less constructor uses 5.
     */
    int mRange;
    int[] indecesToUse;
    String randomization;

    public MultiLikertTaskPage(Context context) {
        super(context);
        this.mCategories = new ArrayList<>();
        this.mRange = 5;
        this.randomization="none";
        init(context);
    }

    public MultiLikertTaskPage(Context context, final ArrayList<String> categories, final int range) {
        super(context);
        this.mCategories = categories;
        this.mRange = range;
        this.randomization="none";
        init(context);
    }

    public MultiLikertTaskPage(Context context, final ArrayList<String> categories, final int range, final String randomization) {
        super(context);
        this.mCategories = categories;
        this.mRange = range;
        this.randomization= randomization;
        init(context);
    }

    private void init(final Context context) {
        View multiLikertTaskPageView;
        LinearLayout categoriesLinearLayout;
        RelativeLayout categoryRelativeLayout;
        LinearLayout.LayoutParams categoryRelativeLayoutLayoutParams;
        Spinner categorySpinner;
        RelativeLayout.LayoutParams categorySpinnerLayoutParams;
        TextView categoryTextView;
        RelativeLayout.LayoutParams categoryTextViewLayoutParams;
        ArrayAdapter<String> adapter;
        ArrayList<String> choices;
        DisplayMetrics metrics = new DisplayMetrics();
        float density;
        int tenDpToPx;

        // One null per category gives set() in onItemSelected a slot for every index and makes
        // isResponseReady false until each category is rated.
        mChoices = new ArrayList<>();
        for(int i = 0; i < mCategories.size(); ++i){
            mChoices.add(null);
        }

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        multiLikertTaskPageView = inflater.inflate(R.layout.multi_likert_task_page, this, true);
        // With mRange 5 the entries are "--", "1" to "5" and the N/A string, at adapter positions
        // 0 to 6; position 0 is the unrated placeholder.
        choices = new ArrayList<>();
        choices.add("--");
        for (int i = 1; i <= mRange; i++) {
            choices.add("" + (i));
        }
        choices.add(getResources().getString(R.string.n_a));

        // One adapter is shared by every spinner, so all rows offer the same entries.
        adapter = new ArrayAdapter<String>(context, R.layout.centered_text_spinner_layout, R.id.spinnerItemText, choices);
        adapter.setDropDownViewResource(R.layout.centered_text_spinner_choice_layout);

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        density = metrics.densityDpi;
        // Spacing is built from this value: half of it for row margins and padding, the full value
        // for the spinner's left margin, and eight times it for the spinner's minimum width.
        tenDpToPx = UiUtils.dpToPx(10.0f, density);

        if (multiLikertTaskPageView != null) {
            indecesToUse = Utils.generateIntArrayRandomization(mCategories.size(), randomization);

            for (int i = 0; i < indecesToUse.length; i++) {
                categoriesLinearLayout = ((LinearLayout) multiLikertTaskPageView.findViewById(R.id.categoriesLinearLayout));

                categoryRelativeLayout = new RelativeLayout(context);
                categoryRelativeLayoutLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                categoryRelativeLayoutLayoutParams.leftMargin = tenDpToPx / 2;
                categoryRelativeLayoutLayoutParams.rightMargin = tenDpToPx / 2;
                categoryRelativeLayout.setPadding(tenDpToPx / 2, 0, tenDpToPx / 2, 0);
                categoryRelativeLayout.setLayoutParams(categoryRelativeLayoutLayoutParams);
                // Shading alternates by on-screen position, not by category index.
                if(i % 2 == 1){
                    categoryRelativeLayout.setBackgroundResource(R.drawable.list_item_dark_background);
                }

                categoriesLinearLayout.addView(categoryRelativeLayout);

                categorySpinner = new Spinner(context);
                categorySpinnerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                categorySpinnerLayoutParams.leftMargin = tenDpToPx;
                // The spinner is pinned to the row's right edge; the label is laid out to its
                // left.
                categorySpinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                categorySpinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                categorySpinner.setMinimumWidth(tenDpToPx * 8);
                categorySpinner.setLayoutParams(categorySpinnerLayoutParams);
                // The tag holds the category's original index, used by onItemSelected
                categorySpinner.setTag("" + indecesToUse[i]);
                // The label's LEFT_OF rule below needs this id to place itself beside the spinner.
                categorySpinner.setId(UiUtils.generateViewId());
                categorySpinner.setAdapter(adapter);
                categorySpinner.setOnItemSelectedListener(this);

                categoryRelativeLayout.addView(categorySpinner);

                categoryTextView = new TextView(context);
                categoryTextViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                categoryTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                categoryTextViewLayoutParams.addRule(RelativeLayout.LEFT_OF, categorySpinner.getId());
                categoryTextView.setLayoutParams(categoryTextViewLayoutParams);
                // Label text uses the same original index as the spinner's tag, so label and
                // recorded answer refer to one category.
                categoryTextView.setText(mCategories.get(indecesToUse[i]));
                categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));

                categoryRelativeLayout.addView(categoryTextView);
            }
        }
    }

    @Override
    public boolean isResponseReady() {
        // An N/A answer (-1) counts as answered. With no categories the loop does not run and the
        // result is true.
        for (Integer selectedIndex : mChoices) {
            if(selectedIndex == null){
                return false;
            }
        }

        return true;
    }

    @Override
    public JsonObject getResponse() {
        JsonObject responseJsonObject = new JsonObject();
        List<Integer> selectedIndices = new ArrayList<>();

        // Keeps original category order, so unrated categories stay null; ratings 3, N/A, unrated
        // give [3, -1, null].
        for(Integer selectedIndex : mChoices){
            selectedIndices.add(selectedIndex);
        }
        responseJsonObject.add("body", new GsonBuilder().create().toJsonTree(selectedIndices));

        return responseJsonObject;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The tag set in init is the original category index as a string.
        int categoryIndex = Integer.parseInt((String)parent.getTag());
        String selectedValue = (String)parent.getItemAtPosition(pos);

        // Choosing the placeholder again clears an earlier rating.
        if("--".equals(selectedValue)){
            mChoices.set(categoryIndex, null);
        }
        else {
            try {
                // For "1" to the mRange string this stores the number itself, so position 3 stores
                // 3.
                mChoices.set(categoryIndex, Integer.parseInt(selectedValue));
            } catch (Exception e){
                // Non-numeric choice (N/A) is stored as -1
                mChoices.set(categoryIndex, -1);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public JsonObject getRandomizationOrder() {
        JsonObject randomizationJsonObject = new JsonObject();
        List<Integer> randomizationOrderList = new ArrayList<>();
        // Original category indices in on-screen order, top row first.
        for(int index : indecesToUse){
            randomizationOrderList.add(Integer.valueOf(index));
        }
        randomizationJsonObject.add("randomization_order", new GsonBuilder().create().toJsonTree(randomizationOrderList));
        return randomizationJsonObject;
    }

    @Override
    public String getRandomization() {
        return randomization;
    }
}
