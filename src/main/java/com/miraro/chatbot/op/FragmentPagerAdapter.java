package com.miraro.chatbot.op;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Pager adapter of the OP tabs: one page per fragment in the list.
 */
public class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	private FragmentManager fm;
	private List<Fragment> fragments;

	public FragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fm = fm;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Removes the pages this adapter added, before a new adapter replaces it.
	 */
	public void clearFragment() {
		// Done at once, so the next adapter does not find the old pages by their tags.
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : fragments) {
			if (f.isAdded()) {
				ft.remove(f);
			}
		}
		ft.commitNowAllowingStateLoss();
	}
}
