/*
 * Stand-in for the android-actionbar library's ActionBar widget, written from this app's calls
 * (setTitle, setHomeAction, setDisplayHomeAsUpEnabled, addAction, removeAction, getActionCount,
 * setProgressBarVisibility, Action, AbstractAction). Not the library's code.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A bar built in code. Children in order: up indicator, home button, title, progress indicator,
 * and a row holding the action buttons in the order they were added.
 */
public class ActionBar extends LinearLayout {

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int drawable;

		public AbstractAction(int drawable) {
			this.drawable = drawable;
		}

		@Override
		public int getDrawable() {
			return drawable;
		}
	}

	private final TextView up;
	private final ImageButton home;
	private final TextView title;
	private final ProgressBar progress;
	private final LinearLayout actions;
	private boolean upEnabled;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		if (getBackground() == null) setBackgroundColor(0xFF303840);
		up = new TextView(context);
		up.setText("<");
		up.setTextColor(Color.WHITE);
		up.setVisibility(GONE);
		home = button();
		home.setVisibility(GONE);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(12, 0, 12, 0);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(GONE);
		actions = new LinearLayout(context);
		addView(up, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(home, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(actions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setHomeAction(Action action) {
		bind(home, action);
		home.setVisibility(VISIBLE);
		showUp();
	}

	/** Shows the up indicator beside the home button (when there is one). */
	public void setDisplayHomeAsUpEnabled(boolean show) {
		upEnabled = show;
		showUp();
	}

	public void addAction(Action action) {
		actions.addView(bind(button(), action), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void removeAction(Action action) {
		View view = actions.findViewWithTag(action);
		if (view != null) actions.removeView(view);
	}

	public int getActionCount() {
		return actions.getChildCount();
	}

	public void setProgressBarVisibility(int visibility) {
		progress.setVisibility(visibility);
	}

	/**
	 * In this stub the up indicator shows only while the home button is visible, so a
	 * setDisplayHomeAsUpEnabled(true) made before setHomeAction takes effect only once that is
	 * called; in the library, setDisplayHomeAsUpEnabled sets its back indicator's visibility
	 * directly from the flag.
	 */
	private void showUp() {
		up.setVisibility(upEnabled && home.getVisibility() == VISIBLE ? VISIBLE : GONE);
	}

	private ImageButton button() {
		ImageButton button = new ImageButton(getContext());
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x66FFFFFF));
		background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0x33FFFFFF));
		background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		button.setBackground(background);
		button.setPadding(16, 0, 16, 0);
		return button;
	}

	private ImageButton bind(ImageButton button, final Action action) {
		button.setTag(action);
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		return button;
	}
}
