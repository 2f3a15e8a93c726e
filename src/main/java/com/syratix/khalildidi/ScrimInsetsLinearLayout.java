/*
 * Draws a scrim drawable over the inset edges of a vertical or horizontal LinearLayout, after its
 * children. The insets arrive through fitSystemWindows, which stores a copy, enables drawing only
 * if an insetForeground drawable was set in the ScrimInsetsFrameLayout styleable, and schedules a
 * redraw. draw then paints a top strip, a bottom strip and two side strips with the one drawable.
 * Attaching and detaching set and clear the drawable's callback.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	
	private InsetsCallback insetsCallback;
	
	private Drawable scrimDrawable;
	private Rect scrimBounds;
	private Rect insets;
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		scrimBounds = new Rect();
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		
		super(context, attrs, defStyleAttr);
		scrimBounds = new Rect();
		initAttributes(context, attrs, defStyleAttr);
	}
	
	private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
		
		TypedArray a = context.obtainStyledAttributes(
				attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		// With insetForeground unset, the drawable is null and nothing is painted.
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing begins switched off; it is switched on only once insets have arrived and a
		// drawable exists.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		// Paint the scrim over each inset edge
		if (insets != null && scrimDrawable != null) {
			// Painting happens in scroll-adjusted coordinates so the strips stay on screen edges;
			// the saved canvas state is restored afterwards.
			int sc = canvas.save();
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The left and right strips run between the top and bottom strips, so the corners are
			// covered once. With height 600, top 30 and bottom 0, they span y from 30 to 600.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(
					width - insets.right,
					insets.top,
					width,
					height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		
		// super is skipped, so no padding is added for the insets, and returning true marks them
		// consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		// This posts the invalidate for the next animation frame.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		if (scrimDrawable != null) {
			// Making this view the drawable's callback lets an animated drawable request redraws;
			// detaching clears it, so the drawable holds no reference to the view.
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		
		this.insetsCallback = insetsCallback;
	}
	
	public static interface InsetsCallback {}
}
