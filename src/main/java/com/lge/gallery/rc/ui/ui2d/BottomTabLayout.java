/*
 * Binds the bottom TabLayout to a ViewPager and gives each tab a custom view with an icon and a
 * label, treating one tab as the device tab and the others as the storage tab. The device tab's
 * index is 0, or 1 under a right-to-left language, and it starts styled as selected. When a tab is
 * selected, the two tabs swap text styles and icons between selected and normal, and the pager
 * moves to that tab's page.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.design.widget.TabLayout.Tab;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.gallery.custom.ConfigFactory;
import com.lge.gallery.rc.R;
import com.lge.gallery.sys.LanguageHelper;

public class BottomTabLayout implements OnTabSelectedListener {
	/**
	 * A right-to-left language direction mirrors the tab order.
	 */
	private final boolean mIsR2L = LanguageHelper
			.getLanguageDirection() == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;
	private Activity mActivity;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private TextView mDeviceTabText;
	private ImageView mDeviceTabImage;
	private TextView mStorageTabText;
	private ImageView mStorageTabImage;

	public BottomTabLayout(Activity activity, ViewPager viewPager) {
		mActivity = activity;
		mViewPager = viewPager;
		// The activity's layout must contain a TabLayout with id tabs.
		mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
		// Creates one tab per pager page; the loop below then replaces each tab's content.
		mTabLayout.setupWithViewPager(viewPager);
		mTabLayout.setOnTabSelectedListener(this);
		int count = mTabLayout.getTabCount();
		for (int i = 0; i < count; i++) {
			Tab tab = mTabLayout.getTabAt(i);
			if (tab != null) {
				LinearLayout tabView = (LinearLayout) LayoutInflater.from(
						activity).inflate(R.layout.tab_view, mTabLayout, false);
				TextView text = (TextView) tabView.findViewById(R.id.tab_text);
				ImageView image = (ImageView) tabView
						.findViewById(R.id.tab_icon);

				// Every tab other than the device tab is written to the storage fields, so with
				// more than two tabs only the last one keeps them.
				if (i == getDeviceTabIndex() /* my device tab */) {
					mDeviceTabText = text;
					mDeviceTabImage = image;
					// The label and icon come from the custom configuration, and the device tab
					// begins in its selected look.
					mDeviceTabText.setText(ConfigFactory
							.getCustomConfiguration().getSpannedString(
									mActivity, 2));
					mDeviceTabText
							.setTextAppearance(activity,
									R.style.MyTabSelectedTextAppeareance);
					mDeviceTabImage.setImageResource(ConfigFactory
							.getCustomConfiguration().getDrawableResId(2));
				} else {
					mStorageTabText = text;
					mStorageTabImage = image;
					mStorageTabText.setText(R.string.sp_my_device_NORMAL);
					mStorageTabText.setTextAppearance(activity,
							R.style.MyTabTextAppeareance);
					mStorageTabImage
							.setImageResource(R.drawable.ic_devicetab_phone_normal);
				}

				tab.setCustomView(tabView);
			}
		}
	}

	/**
	 * Only the device tab's label can be renamed; other indices are ignored.
	 */
	public void setTabName(int index, Spanned name) {
		if (index == getDeviceTabIndex()) {// my device tab
			if (mDeviceTabText != null) {
				mDeviceTabText.setText(name);
			}
		}
	}

	private void adjustTabIconAndText(boolean isSelectedDeviceTab) {

		// With fewer than two tabs some of these views are never set, and then no styling is
		// changed.
		if (mDeviceTabText == null || mDeviceTabImage == null
				|| mStorageTabText == null || mStorageTabImage == null) {
			return;
		}
		if (isSelectedDeviceTab) {
			mDeviceTabText.setTextAppearance(mActivity,
					R.style.MyTabSelectedTextAppeareance);
			// In the selected state the device icon comes from configuration argument 2, and in
			// the normal state from argument 1.
			mDeviceTabImage.setImageResource(ConfigFactory
					.getCustomConfiguration().getDrawableResId(2));
			mStorageTabText.setTextAppearance(mActivity,
					R.style.MyTabTextAppeareance);
			mStorageTabImage
					.setImageResource(R.drawable.ic_devicetab_phone_normal);
		} else {
			mStorageTabText.setTextAppearance(mActivity,
					R.style.MyTabSelectedTextAppeareance);
			mStorageTabImage
					.setImageResource(R.drawable.ic_devicetab_phone_focused);
			mDeviceTabText.setTextAppearance(mActivity,
					R.style.MyTabTextAppeareance);
			mDeviceTabImage.setImageResource(ConfigFactory
					.getCustomConfiguration().getDrawableResId(1));

		}
	}

	@Override
	public void onTabReselected(Tab tab) {
	}

	@Override
	public void onTabSelected(Tab tab) {
		// Restyles the tabs first, then moves the pager to the chosen page.
		adjustTabIconAndText(tab.getPosition() == getDeviceTabIndex());
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab) {
	}

	private int getDeviceTabIndex() {
		// my device tab
		return mIsR2L ? 1 : 0;
	}
}
