package com.miraro.chatbot.view;

import android.support.v4.app.Fragment;

/**
 * A fragment that wants the back key. The page the user sees registers itself with its activity
 * (a BackHandledInterface), which asks onBackPressed() before handling back itself.
 */
public abstract class BackHandledFragment extends Fragment {

	/**
	 * @return true when the fragment consumed the back key
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		// A pager hides its other pages through the user visible hint, so only the shown one
		// registers.
		if (getUserVisibleHint()) {
			setSelected();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isAdded()) {
			setSelected();
		}
	}

	private void setSelected() {
		if (getActivity() instanceof BackHandledInterface) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
