/*
 * A LinearLayout that stays square: it passes its width spec as the height spec, so the height
 * always follows the width it is given.
 */
package com.zenneno.ktc.netchecknow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);  // Height follows width to keep the layout square
    }

}
