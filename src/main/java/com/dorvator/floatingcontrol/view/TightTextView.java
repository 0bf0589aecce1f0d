/*
 * Shrinks a wrapped TextView to its widest line instead of the full maximum width. Once
 * setMaxWidth or setMaxEms has been called, onMeasure remeasures multi-line text whose width was
 * not fixed by the parent. It caps the width at the widest laid-out line, removing the empty space
 * wrapping leaves on the right.
 */
package com.dorvator.floatingcontrol.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class TightTextView extends TextView {
    private boolean widthConstrained;

    public TightTextView(Context context) {
        this(context, null, 0);
    }

    public TightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!widthConstrained) {
            return;
        }

        // An EXACTLY width comes from the parent and is kept as given.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            Layout layout = getLayout();
            int lines = layout.getLineCount();

            // Single-line text already measures to its own width.
            if (lines > 1) {
                float textRealMaxWidth = 0f;
                for (int n = 0; n < lines; n++) {
                    textRealMaxWidth = Math.max(textRealMaxWidth, layout.getLineWidth(n));
                }

                int w = Math.round(textRealMaxWidth);
                if (w < getMeasuredWidth()) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(textRealMaxWidth),
                            MeasureSpec.AT_MOST);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    @Override
    public void setMaxWidth(int maxpixels) {
        super.setMaxWidth(maxpixels);
        // Only these setters enable tightening; without them onMeasure behaves like a plain
        // TextView.
        this.widthConstrained = true;
    }

    @Override
    public void setMaxEms(int maxems) {
        super.setMaxEms(maxems);
        this.widthConstrained = true;
    }
}
