package com.dorvator.floatingcontrol.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws the text twice: a white stroked pass for the outline, then the normal fill pass on top.
 */
public class OutlineTextView extends TextView {
    // stroke width
    private float outlineWidth = 1;
    private float outlineAlpha = 1f;
    
    private float textAlpha = 1f;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOutlineAlpha(float alpha) {
        outlineAlpha = alpha;
        // postInvalidate lets these setters be called off the UI thread.
        postInvalidate();
    }

    public void setTextAlpha(float alpha) {
        textAlpha = alpha;
        postInvalidate();
    }

    public void setOutlineWidth(float width) {
        outlineWidth = width;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (canvas == null || TextUtils.isEmpty(getText())) {
            return;
        }

        // grab original color
        ColorStateList textcolor = getTextColors();

        // set stroke properties
        getPaint().setStyle(Paint.Style.STROKE);
        // The stroke is centred on the glyph edges and the fill covers its inner half, so width 4
        // leaves about 2 px showing.
        getPaint().setStrokeWidth(outlineWidth);

        // set stroke color and draw; each pass carries its alpha in its text colour, since the
        // view's own alpha would apply to both passes at once
        setTextColor(Color.argb((int) (outlineAlpha * 255), 255, 255, 255));
        super.onDraw(canvas);

        // revert everything back
        getPaint().setStyle(Paint.Style.FILL);
        // Restores the colours read before the white stroke pass, with the text alpha.
        setTextColor(textcolor.withAlpha((int) (textAlpha * 255)));
        // The fill pass goes last so the glyph interiors sit over the outline.
        super.onDraw(canvas);
    }
}
