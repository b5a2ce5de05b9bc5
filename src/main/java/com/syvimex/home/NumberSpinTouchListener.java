/*
 * Steps a number shown in a TextView within 1 to 60 on each press. It reads the text, moves by one
 * or to the next multiple of ten, wraps at the ends and writes the value back zero-padded.
 */
package com.syvimex.home;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class NumberSpinTouchListener implements View.OnTouchListener {

    protected boolean increasing = false;
    protected boolean stepByOne = false;
    protected int value;
    private TextView display;

    public NumberSpinTouchListener(boolean increase, boolean stepByOne, TextView display) {
        this.increasing = increase;
        this.stepByOne = stepByOne;
        this.display = display;

        Handler handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Parsed on every event, not only on presses, so text that isn't an integer throws
        // NumberFormatException.
        value = Integer.valueOf(display.getText().toString());
        // Called for every event, move and up included, because returning true keeps the view's
        // own click handling from running.
        v.performClick();

        if (action == MotionEvent.ACTION_DOWN) {
            if (stepByOne) {
                if (!increasing) {
                    value--;
                    if (value <= 0) {
                        value = 60;
                    }
                } else {
                    value++;
                    if (value > 60) {
                        value = 1;
                    }
                }
            } else {
                // Snaps down first: 37 becomes 30, 30 becomes 20, and 10 becomes 0, which wraps to
                // 60.
                if (!increasing) {
                    if (value % 10 != 0) {
                        value -= (value % 10);
                    } else {
                        value -= 10;
                    }

                    if (value <= 0){
                        value = 60;
                    }
                } else {
                    // Mirror case: 37 becomes 40, and 60 becomes 70, which wraps to 1.
                    if (value % 10 != 0) {
                        value += (10 - (value % 10));
                    } else {
                        value += 10;
                    }

                    if (value > 60){
                        value = 1;
                    }
                }
            }
            display.setText(String.format("%02d", value));
        }

        return true;
    }
}
