/*
 * Shows a registration number as a plate: a row of TextViews, one per character, on a plate
 * background drawable with 16dp padding on every side. Every constructor runs init to set the
 * background and padding. Characters come either from the String constructor or from setPlateText,
 * and the two style their text differently.
 */
package com.solbevio.surefleet.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbevio.surefleet.R;

public class NumberPlateView extends LinearLayout {
    public NumberPlateView(Context context) {
        super(context);

        init(context);
    }

    public NumberPlateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public NumberPlateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Here every character view gets the same id and text size 46 in the default style, unlike in
     * setPlateText.
     */
    public NumberPlateView(Context context, String txtReg) {
        super(context);

        if (txtReg != null && !txtReg.isEmpty()) {
            char[] cArray = txtReg.toCharArray();

            for (char c : cArray) {
                TextView tv = new TextView(context);
                tv.setId(R.id.number_plate);
                // Weight 1 on every character splits the row's width evenly, including any spaces.
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // A plain number passed to setTextSize is in scaled pixels.
                tv.setTextSize(46);

                tv.setText(String.valueOf(c));
                addView(tv);
            }
        }

        // init runs after the characters are added; it only sets the background and padding, so
        // the order has no effect on them.
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NumberPlateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context);
    }

    private void init(Context context) {
        setBackground((ContextCompat.getDrawable(context, R.drawable.back_number_plate)));

        // Converts 16dp to pixels using the display density, for example 32 pixels at density 2.0.
        int topBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        16,
                        getResources().getDisplayMetrics()));

        int rightLeft = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics()));

        setPadding(rightLeft, topBottom, rightLeft, topBottom);
    }

    /**
     * Adds character views after any already present and removes none, so calling it twice shows
     * both texts one after the other. Null or empty text adds nothing.
     */
    public void setPlateText(Context context, String txtReg) {
        if (txtReg != null && !txtReg.isEmpty()) {
            char[] cArray = txtReg.toCharArray();

            for (char c : cArray) {
                TextView tv = new TextView(context);
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setTypeface(Typeface.DEFAULT_BOLD);

                // Text of 13 or more characters uses 28sp instead of 40sp; for example "AB 123"
                // has 6 characters and gets 40sp.
                tv.setTextSize(txtReg.length() < 13 ? 40 : 28);
                tv.setTextColor(Color.BLACK);

                tv.setText(String.valueOf(c));
                addView(tv);
            }
        }
    }
}
