/*
 * Shared base of the app's screens. onCreate runs a fixed sequence: the subclass sets its layout;
 * the action bar is hidden or kept and shows an up arrow for detail or parent-reachable screens;
 * the theme's primary and text colors are read and handed to onToolbarSwatchReady, with the status
 * bar also taking the primary color when asked; and a task posted to the decor view later calls
 * onDelayedAdLoad. Up navigation relies on getParentClass, which picks the first listed name that
 * resolves to another subclass of this base.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, reports the toolbar colors,
 * loads the content ad once the window is laid out, and navigates up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen to navigate up to.
	 */
	public static class ParentReachabilityChecker {
		/**
		 * True when the screen names a parent screen class of this app other than itself. The
		 * style is the app's navigation style; "material" screens navigate up to their parent.
		 */
		public boolean isReachable(Context context, String style) {
			// The style argument is not read, so the answer depends only on whether getParentClass
			// finds a class. A context that is not one of these screens always gives false.
			return context instanceof AndromoActivity && ((AndromoActivity) context).getParentClass() != null;
		}
	}

	/**
	 * Sets the screen's own layout.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * True when the status bar takes the toolbar's color.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar colors are known; -1 means no color.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// -1 is the fallback when either attribute is missing, the same value onToolbarSwatchReady
		// treats as no color.
		TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimary});
		int color = colors.getColor(0, -1);
		int textColor = colors.getColor(1, -1);
		// The TypedArray is recycled as soon as both values are copied out, before any callback
		// runs.
		colors.recycle();
		if (getHandleCustomWindowColor() && color != -1) {
			getWindow().setStatusBarColor(color);
		}
		onToolbarSwatchReady(color, textColor);
		// The ad waits until the window has been laid out.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The posted task can run after the screen has begun finishing; the check keeps an
				// ad from loading into a closing screen.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Reloads the content ad after start-up; screens with an ad slot override it.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends the menu set-up of a screen that inflated its own items; the flag tells whether the
	 * screen wants the base's items as well, and the base has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// The inflater and the flag are not read; the result is whatever AppCompatActivity returns
		// for this menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				// CLEAR_TOP brings an existing parent instance forward and removes the screens
				// above it instead of stacking a new copy. The current screen finishes either way,
				// even when no parent is found.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first parent screen class of this app other than this one, or null.
	 */
	Class<?> getParentClass() {
		// Names are tried in array order. Example: for {"a.Missing", this screen's own class name,
		// "a.Other"}, the first is skipped on ClassNotFoundException and the second because it
		// equals getClass(). The third is returned if it extends this base.
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != getClass() && AndromoActivity.class.isAssignableFrom(parent)) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// Not a screen of this build.
			}
		}
		return null;
	}
}
