// Stand-in for zcw's ToggleButton library (com.zcw:togglebutton, not served by any registry): a switch view drawn as
// one rounded shape, green when on and grey when off; a tap flips it and tells the listener, setToggleOn/Off do not.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private static final int ON_COLOR = 0xFF4EBA6F, OFF_COLOR = 0xFFD6D6D6;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public void setToggleOn() {
        setState(true);
    }

    public void setToggleOff() {
        setState(false);
    }

    private void setState(boolean on) {
        toggleOn = on;
        setSelected(on);
        invalidate();
    }

    @Override
    public boolean performClick() {
        setState(!toggleOn);
        if (listener != null) listener.onToggle(toggleOn);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        float r = rect.height() / 2;
        // Only the track is drawn, in one fixed colour per state; the zcw library also draws a
        // round knob and slides it across when the state changes.
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
