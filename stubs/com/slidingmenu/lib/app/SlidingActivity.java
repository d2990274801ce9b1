/*
 * Stand-in for the SlidingMenu library's SlidingActivity, written from this app's calls
 * (setContentView, setBehindContentView, getSlidingMenu, showBehind). Not the library's code.
 */
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.slidingmenu.lib.SlidingMenu;

/** An Activity whose window holds a SlidingMenu: the content above, a second view behind it. */
public class SlidingActivity extends Activity {

	private SlidingMenu menu;

	public SlidingMenu getSlidingMenu() {
		if (menu == null) menu = new SlidingMenu(this);
		return menu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
		attach();
	}

	/** Sets the view shown behind the content; findViewById reaches it like the content. */
	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
		attach();
	}

	public void showBehind() {
		getSlidingMenu().showBehind();
	}

	/** Starting another screen (e.g. from a menu entry) closes the menu, unless it is pinned open. */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		if (menu != null && menu.isSlidingEnabled()) menu.showAbove();
		super.startActivityForResult(intent, requestCode, options);
	}

	private void attach() {
		if (menu.getParent() == null) super.setContentView(menu);
	}
}
