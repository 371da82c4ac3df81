package com.mivorio.dev842139.app994095;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout and toolbar, lets Up go to the parent page and offers
 * the other top-level pages of getParentClassNamesArray() in the options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * A page can reach its parent when it is not itself the parent, the first top-level page.
	 */
	public static class ParentReachabilityChecker {
		public boolean isReachable(Activity activity, String style) {
			String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
			return classNames.length > 0 && !classNames[0].equals(activity.getClass().getName());
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (!isToolbarEnabled()) {
			getSupportActionBar().hide();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		// Ads are loaded again once the page has been laid out.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/**
	 * Adds the other top-level pages to the menu; an item's id is its page's index in
	 * getParentClassNamesArray() plus one.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		String[] classNames = getParentClassNamesArray();
		PackageManager packageManager = getPackageManager();
		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i].equals(getClass().getName())) {
				continue;
			}
			try {
				CharSequence label = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(packageManager);
				menu.add(Menu.NONE, i + 1, Menu.CATEGORY_SECONDARY, label);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] classNames = getParentClassNamesArray();
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
			} else {
				startActivity(new Intent().setClassName(this, classNames[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			return true;
		} else if (item.getItemId() >= 1 && item.getItemId() <= classNames.length) {
			startActivity(new Intent().setClassName(this, classNames[item.getItemId() - 1]));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
