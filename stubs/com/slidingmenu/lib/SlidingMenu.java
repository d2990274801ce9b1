/*
 * Stand-in for the SlidingMenu library's SlidingMenu view, written from this app's calls
 * (setSCREEN_SIZE, setBehindOffset, setShadowDrawable, setShadowWidthRes, setTouchModeAbove,
 * setSlidingEnabled, setSoundEffectsEnabled, showBehind). Not the library's code.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the content (above) and the menu (behind). showBehind() opens the menu at the left and
 * slides the content right, leaving behindOffset px of it in view; a touch on that strip closes
 * it. With sliding disabled the open menu stays, and the content is narrowed to fit beside it.
 */
public class SlidingMenu extends FrameLayout {

	private static int screenSize;
	private final FrameLayout behind;
	private final View shadow;
	private final FrameLayout above;
	private int behindOffset;
	private int shadowWidth;
	private int behindWidth;
	private boolean slidingEnabled = true;
	private boolean open;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		shadow = new View(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(shadow);
		addView(above);
		showAbove();
	}

	/** Width used before the view has been measured. */
	public static void setSCREEN_SIZE(int size) {
		screenSize = size;
	}

	/** Pixels of content left in view while the menu is open. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** Kept for the callers; the menu opens through showBehind() only, not by swiping. */
	public void setTouchModeAbove(int mode) {
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
		requestLayout();
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void showBehind() {
		show(true);
	}

	public void showAbove() {
		show(false);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	private void show(boolean behindShown) {
		open = behindShown;
		behind.setVisibility(open ? VISIBLE : GONE);
		shadow.setVisibility(open ? VISIBLE : GONE);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		behindWidth = Math.max(0, (width > 0 ? width : screenSize) - behindOffset);
		behind.getLayoutParams().width = behindWidth;
		shadow.getLayoutParams().width = shadowWidth;
		shadow.setTranslationX(behindWidth - shadowWidth);
		((LayoutParams) above.getLayoutParams()).leftMargin = open && !slidingEnabled ? behindWidth : 0;
		above.setTranslationX(open && slidingEnabled ? behindWidth : 0);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** A touch on the content while the menu is open only closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (open && slidingEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= behindWidth) {
			showAbove();
			return true;
		}
		return false;
	}
}
