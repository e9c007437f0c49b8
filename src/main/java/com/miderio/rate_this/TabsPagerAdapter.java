/*
 * Supplies the three tab pages and their titles for a fragment pager. Index 0 builds
 * FollowingFragment with the title "Activity", index 1 TrendingFragment with "New Topics", and
 * index 2 ExploreFragment with "Explore". Any other index yields a null fragment and a null title,
 * and getCount of 3 keeps the pager within 0 to 2.
 */
package com.miderio.rate_this;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// A new fragment is built on each call; FragmentPagerAdapter only calls this when it has
		// no fragment for that position yet.
		ListFragment fragment = null;

		switch (index) {
		case 0:
			// Users
			fragment = new FollowingFragment();
			break;
		case 1:
			// Trending
			fragment = new TrendingFragment();
			break;
		case 2:
			// Explore
			fragment = new ExploreFragment();
			break;
		default:
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// get item count - equal to number of tabs
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;
		switch (position) {
		case 0:
			// Users
			title = "Activity";
			break;
		case 1:
			// Trending
			title = "New Topics";
			break;
		case 2:
			// Explore
			title = "Explore";
			break;
		default:
			break;
		}

		return title;
	}
}
