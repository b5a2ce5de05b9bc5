/*
 * Stand-in for com.makeramen.segmented.SegmentedRadioGroup from the "android-segmentedradiobutton"
 * library, which no Maven registry serves. Like the original it is a RadioGroup that, once
 * inflated, restyles its RadioButton children as the segments of one bar: no radio circle,
 * centred text and a background that tells the checked segment from the others.
 */
package com.makeramen.segmented;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	private static final int CHECKED_COLOR = 0xff1976d2;
	private static final int UNCHECKED_COLOR = 0xffe0e0e0;

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		changeButtonsImages();
	}

	private void changeButtonsImages() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			RadioButton button = (RadioButton) child;
			button.setButtonDrawable(new ColorDrawable(0));
			button.setGravity(Gravity.CENTER);
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(CHECKED_COLOR));
			background.addState(new int[0], new ColorDrawable(UNCHECKED_COLOR));
			button.setBackgroundDrawable(background);
		}
	}
}
