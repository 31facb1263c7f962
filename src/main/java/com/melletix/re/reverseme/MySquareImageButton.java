/*
 * Keeps the button square: onMeasure hands the width spec to the framework for both dimensions, so
 * the height follows the width constraint.
 */
package com.melletix.re.reverseme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton whose height always equals its width.
 */
public class MySquareImageButton extends ImageButton {

    public MySquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing widthMeasureSpec twice drops the height constraint, so a button laid out 120px
        // wide also measures 120px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
