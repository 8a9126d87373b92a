/*
 * Builds a numbered rating scale of mRange choices plus a "not applicable" toggle, and reports the
 * chosen answer as JSON. The constructors store the anchors and range, then init inflates the
 * layout and adds one column per choice, each a number label above a toggle button, into the radio
 * group. Every click handler writes the shared mChoice field: a value from 1 to mRange, -1 for not
 * applicable, or 0 for no answer. getResponse and isResponseReady read only mChoice, so the
 * toggles' checked states are for display.
 */
package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

public class LikertTaskPage extends LinearLayout implements TaskPage
{

    // Constructors

    public LikertTaskPage(Context context)
    {
        super(context);
        // The short constructor takes both anchors from string resources and uses a five-point
        // scale.
        mMinAnchor = context.getString(R.string.min_anchor_text);
        mMaxAnchor = context.getString(R.string.max_anchor_text);
        mRange = 5;
        init(context);
    }

    public LikertTaskPage(Context context, String minAnchor, String maxAnchor, int range)
    {
        super(context);
        mMinAnchor = minAnchor;
        mMaxAnchor = maxAnchor;
        // The range is stored unchecked; with 0 or below the loop in init adds no choices, while
        // the max anchor label still shows that number.
        mRange = range;
        // init must run after the fields are set because it reads mRange and both anchors.
        init(context);
    }

    // Initializer
    @SuppressLint("NewApi")
    private void init(Context context)
    {
        setOrientation(VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this page itself, so later lookups search the
        // inflated children of this view.
        View likertTaskPageView = layoutInflater.inflate(R.layout.likert_task_page, this, true);

        if (likertTaskPageView != null)
        {
            mLikertRadioGroup = (RadioGroup) likertTaskPageView.findViewById(R.id.likertRadioGroup);
            mNotApplicableToggleButton = (ToggleButton) likertTaskPageView.findViewById(R.id.notApplicableToggleButton);

            // The list pairs checked and unchecked with unfocused window, pressed and focused
            // states; StateListDrawable uses the first entry whose states all match, so order
            // matters: a checked, pressed button in an unfocused window shows the plain on image
            // from the first entry. The last two entries catch states not matched above.
            StateListDrawable choicePressedLightStateListDrawable = new StateListDrawable();
            choicePressedLightStateListDrawable.addState(new int[]
            {android.R.attr.state_checked, -android.R.attr.state_window_focused},
                    context.getResources().getDrawable(R.drawable.btn_radio_on_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {-android.R.attr.state_checked, -android.R.attr.state_window_focused},
                    context.getResources().getDrawable(R.drawable.btn_radio_off_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {android.R.attr.state_checked, android.R.attr.state_pressed},
                    context.getResources().getDrawable(R.drawable.btn_radio_on_pressed_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {-android.R.attr.state_checked, android.R.attr.state_pressed},
                    context.getResources().getDrawable(R.drawable.btn_radio_off_pressed_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {android.R.attr.state_checked, android.R.attr.state_focused},
                    context.getResources().getDrawable(R.drawable.btn_radio_on_focused_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {-android.R.attr.state_checked, android.R.attr.state_focused},
                    context.getResources().getDrawable(R.drawable.btn_radio_off_focused_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {-android.R.attr.state_checked},
                    context.getResources().getDrawable(R.drawable.btn_radio_off_holo_light));
            choicePressedLightStateListDrawable.addState(new int[]
            {android.R.attr.state_checked},
                    context.getResources().getDrawable(R.drawable.btn_radio_on_holo_light));

            // setBackground exists only from API 16 (Jelly Bean); older versions fall back to
            // setBackgroundDrawable, which is why the NewApi lint check is suppressed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                mNotApplicableToggleButton.setBackgroundDrawable(choicePressedLightStateListDrawable);
            }
            else
            {
                mNotApplicableToggleButton.setBackground(choicePressedLightStateListDrawable);
            }
            // Sizing the toggle to the drawable's intrinsic size keeps the radio image
            // unstretched.
            LinearLayout.LayoutParams notApplicableToggleButtonLayoutParams = new LinearLayout.LayoutParams(
                    choicePressedLightStateListDrawable.getIntrinsicWidth(),
                    choicePressedLightStateListDrawable.getIntrinsicHeight());
            mNotApplicableToggleButton.setLayoutParams(notApplicableToggleButtonLayoutParams);
            // Tapping the label always selects not applicable, unlike tapping the toggle itself,
            // which can also uncheck it.
            likertTaskPageView.findViewById(R.id.notApplicableTextView).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clearLikertRadioGroupCheck();
                    mNotApplicableToggleButton.setChecked(true);
                    mChoice = -1;
                }
            });

            if (null != mLikertRadioGroup)
            {
                LinearLayout choiceLinearLayout;
                TextView choiceTextView;
                ToggleButton choiceToggleButton;
                LinearLayout.LayoutParams layoutParams;
                StateListDrawable choiceStateListDrawable;

                // Iteration i builds the column for value i + 1, so the child index in the group
                // equals value minus one; every handler relies on this mapping.
                for (int i = 0; i < mRange; i++)
                {

                    choiceLinearLayout = new LinearLayout(context);
                    choiceLinearLayout.setGravity(Gravity.CENTER);
                    choiceLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    // The same LayoutParams object is shared by the column and its label.
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    choiceLinearLayout.setLayoutParams(layoutParams);

                    choiceTextView = new TextView(context);
                    // The label text is the value itself, parsed back in the click handler, e.g.
                    // "3" becomes choice 3.
                    choiceTextView.setText("" + (i + 1));
                    choiceTextView.setGravity(Gravity.CENTER);
                    choiceTextView.setLayoutParams(layoutParams);
                    choiceLinearLayout.addView(choiceTextView);

                    choiceTextView.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View view)
                        {
                            TextView textView = (TextView) view;
                            // After reading the value, every toggle is checked only where index +
                            // 1 equals it, e.g. choice 3 checks the toggle of the child at index 2
                            // and unchecks the rest.
                            mChoice = Integer.parseInt((String) textView.getText());

                            mNotApplicableToggleButton.setChecked(false);

                            for (int i = 0; i < mLikertRadioGroup.getChildCount(); i++)
                            {
                                LinearLayout linearLayout = (LinearLayout) mLikertRadioGroup.getChildAt(i);
                                if (null != linearLayout)
                                {
                                    // Index 1 is the toggle because each column adds its label
                                    // first and its toggle second.
                                    ToggleButton toggleButton = (ToggleButton) linearLayout.getChildAt(1);
                                    if (null != toggleButton)
                                    {
                                        toggleButton.setChecked((i + 1) == mChoice);
                                    }
                                }
                            }
                        }
                    });

                    choiceToggleButton = new ToggleButton(context);
                    // Empty on, off and current texts leave only the background image visible.
                    choiceToggleButton.setText("");
                    choiceToggleButton.setTextOn("");
                    choiceToggleButton.setTextOff("");
                    choiceToggleButton.setGravity(Gravity.CENTER);
                    // The tag carries the value as a string so the toggle's handler can parse it
                    // back.
                    choiceToggleButton.setTag("" + (i + 1));
                    // Each toggle gets its own drawable instance from the shared constant state,
                    // since one Drawable tracks a single state set and can serve one view at a
                    // time.
                    choiceStateListDrawable = (StateListDrawable) choicePressedLightStateListDrawable.getConstantState().newDrawable();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        choiceToggleButton.setBackgroundDrawable(choiceStateListDrawable);
                    }
                    else
                    {
                        choiceToggleButton.setBackground(choiceStateListDrawable);
                    }
                    LinearLayout.LayoutParams choiceToggleButtonLayoutParams = new LinearLayout.LayoutParams(
                            choiceStateListDrawable.getIntrinsicWidth(),
                            choiceStateListDrawable.getIntrinsicHeight());
                    // Both side margins come from UiUtils.dpToPx, passing 3.0 on tablets and 2.0
                    // otherwise.
                    choiceToggleButtonLayoutParams.leftMargin = choiceToggleButtonLayoutParams.rightMargin =
                            UiUtils.dpToPx(UiUtils.isTablet(context) ? 3.0F : 2.0F);
                    choiceToggleButton.setLayoutParams(choiceToggleButtonLayoutParams);
                    choiceLinearLayout.addView(choiceToggleButton);

                    choiceToggleButton.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View view)
                        {
                            ToggleButton toggleButton = (ToggleButton) view;

                            mNotApplicableToggleButton.setChecked(false);

                            // ToggleButton flips its checked state before onClick runs, so
                            // clicking the already selected choice would uncheck it; re-checking
                            // keeps it selected like a radio button.
                            if (!toggleButton.isChecked())
                            {
                                toggleButton.setChecked(true);
                            }
                            mChoice = Integer.parseInt((String) toggleButton.getTag());

                            // Unchecks every column except the one whose value equals the new
                            // choice, leaving a single checked toggle.
                            for (int i = 0; i < mLikertRadioGroup.getChildCount(); i++)
                            {
                                if ((i + 1) != mChoice)
                                {
                                    LinearLayout linearLayout = (LinearLayout) mLikertRadioGroup.getChildAt(i);
                                    if (null != linearLayout)
                                    {
                                        ToggleButton otherToggleButton = (ToggleButton) linearLayout.getChildAt(1);
                                        if (null != otherToggleButton)
                                        {
                                            otherToggleButton.setChecked(false);
                                        }
                                    }
                                }
                            }
                        }
                    });

                    mLikertRadioGroup.addView(choiceLinearLayout);
                }

                // This handler is set only when the radio group was found; by the time it runs,
                // the button has already flipped its own checked state.
                mNotApplicableToggleButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // mChoice becomes -1 when this click checks the toggle, and 0 (no answer)
                        // when it unchecks it.
                        clearLikertRadioGroupCheck();
                        mChoice = mNotApplicableToggleButton.isChecked() ? -1 : 0;
                    }
                });

            }

            TextView minAnchorTextView = (TextView) likertTaskPageView.findViewById(R.id.minAnchorTextView);
            // Labels read like "1 = anchor" and, for range 5, "5 = anchor".
            minAnchorTextView.setText("1 = " + mMinAnchor);

            TextView maxAnchorTextView = (TextView) likertTaskPageView.findViewById(R.id.maxAnchorTextView);
            maxAnchorTextView.setText("" + mRange + " = " + mMaxAnchor);
        }
    }

    /**
     * Unchecks the toggle at child index 1 of each column; it leaves mChoice for the caller to
     * set.
     */
    private void clearLikertRadioGroupCheck()
    {
        if (null != mLikertRadioGroup)
        {
            ToggleButton choiceToggleButton;
            LinearLayout choiceLinearLayout;

            for (int i = 0; i < mLikertRadioGroup.getChildCount(); i++)
            {
                choiceLinearLayout = (LinearLayout) mLikertRadioGroup.getChildAt(i);
                choiceToggleButton = (ToggleButton) choiceLinearLayout.getChildAt(1);
                choiceToggleButton.setChecked(false);
            }

        }
    }

    /**
     * Holds the answer: 0 means none yet, 1 to mRange a rating, -1 not applicable.
     */
    int mChoice = 0;
    String mMinAnchor;
    String mMaxAnchor;
    int mRange;
    /**
     * Used only as a container; the children are layouts holding ToggleButtons, not RadioButtons,
     * so the click handlers enforce the single selection themselves.
     */
    RadioGroup mLikertRadioGroup;
    ToggleButton mNotApplicableToggleButton;

    @Override
    public JsonObject getResponse() {

        JsonObject responseJsonObject = new JsonObject();

        // -1 means "not applicable"; other non-positive values mean no answer yet
        if (0 < mChoice || -1 == mChoice)
        {
            responseJsonObject.addProperty("body", mChoice);
        }
        else
        {
            // Gson stores a null element as JsonNull, so "body" is still present, with a null
            // value.
            responseJsonObject.add("body", null);
        }

        return responseJsonObject;

    }

    @Override
    public boolean isResponseReady() {

        boolean responseReady = false;

        // Same test as getResponse, so the response is ready exactly when its body would be
        // non-null.
        if (0 < mChoice || -1 == mChoice)
        {
            responseReady = true;
        }

        return responseReady;

    }

}
