/*
 * Shows a tabbed pager with one tab for each section loaded from ElvaYYDbData and a final help tab
 * that hosts a ChatMainFragment. Bundle arguments are merged into the shared UserInfo, with
 * fallbacks. A title row of equal-width TextViews and a matching list of page fragments are then
 * built. An indicator TextView slides under the titles: its left margin follows the pager's scroll
 * position. Scroll events and configuration changes are routed through a handler that holds the
 * fragment weakly. Each page change decides whether the chat fragment shows its conversation
 * button or its FAQ button, and records the result in the static isBotView.
 */
package com.miraro.chatbot.op;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.ABMobileUtil;
import com.miraro.chatbot.utils.ABNotchPhoneUtils;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClassifyFragment extends Fragment {

	/**
	 * Page fragments in tab order: one ListFragment per section, then ChatMainFragment last, so
	 * index i lines up with mTitleDatas index i.
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * Tab titles, with the help title always appended last; its size is the tab count used for
	 * widths and for the last-tab check.
	 */
	private ArrayList<String> mTitleDatas = new ArrayList<String>();
	private List<Section> sectionList = new ArrayList<Section>();

	private LinearLayout mColumnContent;
	private TextView indicateTV;
	private LayoutParams indicateParams;
	private ViewPager mViewPager;
	/**
	 * Replaced in initFragment, where any previous adapter is cleared first.
	 */
	private FragmentPagerAdapter mAdapetr;
	private MyHandler myHandler = new MyHandler(this);

	/**
	 * Static, so it is shared by every instance; true while the help (last) tab is current or is
	 * the only tab.
	 */
	public static boolean isBotView = false;

	private String customDataStr;
	private boolean showConversationFlag;
	private int defaultTabIndex;
	private int columnSelectIndex = 0;// to record the index of Tab,
										// default:0,help tab(position: last)'s
										// index

	private int mScreenWidth = 0; // 屏幕宽度
	private int mItemWidth = 0; // Button Item宽度
	private int showType;

	/**
	 * Latest scroll fraction from onPageScrolled; it is resent after a configuration change so the
	 * indicator can be restored mid-swipe.
	 */
	private float offsetCurrent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before setOPContentView, which reads showType, defaultTabIndex, customDataStr
		// and showConversationFlag set here.
		initBundleData();

		View view = inflater.inflate(ResUtils.getId(getActivity(), "layout", "ab_op_fragment_classify"), container, false);
		mColumnContent = (LinearLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "mRadioGroup_content_IntegralShop"));
		mViewPager = (ViewPager) view.findViewById(ResUtils.getId(getActivity(), "id", "mViewPager_IntegralShop"));
		indicateTV = (TextView) view.findViewById(ResUtils.getId(getActivity(), "id", "indicateId"));
		// The cast requires the indicator's parent to be a LinearLayout; this one params object is
		// mutated and reapplied for every indicator move.
		indicateParams = (LinearLayout.LayoutParams) indicateTV.getLayoutParams();
		// May return null or an empty list; both cases leave only the help tab.
		sectionList = new ElvaYYDbData().getAllSection();
		setOPContentView();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Drops pending messages, including the 300 ms configuration message, so the handler does
		// not rebuild views after they are destroyed.
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * @Title initBundleData
	 * @Description get the parameters from the arguments bundle
	 */
	private void initBundleData() {
		Bundle bundle = getArguments();
		if (null != bundle) {
			if (getActivity() != null) {
				// Runs before the layout is inflated in onCreateView, so the locale is set first.
				String tempResLanguageLocale = ABMobileUtil.getDefaultForLocalLanguage(ElvaData.getInstance().getUserLanguage());
				ResUtils.setResourcesByLocale(getActivity(), tempResLanguageLocale);
			}

			if (bundle.containsKey("showType")) {
				showType = bundle.getInt("showType");
			} else {
				showType = 0;
			}

			// The user id falls back to the device id when the stored user has none.
			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

			String userId = "";
			if (userInfo != null && userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
				userId = userInfo.getUserId();
			} else {
				userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
			}

			String serverId = "-1";
			if (userInfo != null && userInfo.getServerId() != null && !userInfo.getServerId().equals("")) {
				serverId = userInfo.getServerId();
			}

			String userName = "anonymous";
			if (userInfo != null && userInfo.getUserName() != null && !userInfo.getUserName().equals("")) {
				userName = userInfo.getUserName();
			}

			// Fallback custom data taken from the stored user; it stays empty if the user has
			// none.
			String customData = "";
			if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null
					&& !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals("")) {
				customData = ElvaServiceController.getInstance().getUserInfo().getCustomData();
			}

			// Only show types 0 and 3 write into the shared UserInfo; for other types
			// customDataStr stays null, defaultTabIndex stays 0 and showConversationFlag stays
			// false.
			if (3 == showType || 0 == showType) {
				if (userInfo != null) {
					userInfo.setUserPic("default_player_elva");

					// Each field follows the same rule: a non-empty bundle value wins, otherwise
					// the stored value or its default is used. For example, a bundle userName of
					// "" with a stored name of null gives "anonymous".
					if (bundle.containsKey("userName")) {
						String tempUserName = bundle.getString("userName");
						if (!CommonUtils.isEmpty(tempUserName)) {
							userInfo.setUserName(bundle.getString("userName"));;
						} else {
							userInfo.setUserName(userName);
						}
					} else {
						userInfo.setUserName(userName);
					}
					
					if (bundle.containsKey("userId")) {
						String tempUserId = bundle.getString("userId");
						if (!CommonUtils.isEmpty(tempUserId)) {
							userInfo.setUserId(tempUserId);
						} else {
							userInfo.setUserId(userId);
						}
					} else {
						userInfo.setUserId(userId);
					}

					if (bundle.containsKey("serverId")) {
						String tempServerId = bundle.getString("serverId");
						if (!CommonUtils.isEmpty(tempServerId)) {
							userInfo.setServerId(tempServerId);;
						} else {
							userInfo.setServerId(serverId);
						}
					} else {
						userInfo.setServerId(serverId);
					}

					// customDataStr stays null when both the bundle value and the stored value are
					// empty.
					if (bundle.containsKey("customData")) {
						String tempCustomData = bundle.getString("customData");
						if (!CommonUtils.isEmpty(tempCustomData)) {
							customDataStr = tempCustomData;
						} else {
							if (!CommonUtils.isEmpty(customData)) {
								customDataStr = customData;
							}
						}
					} else {
						if (!CommonUtils.isEmpty(customData)) {
							customDataStr = customData;
						}
					}

					// Unlike the other fields, parseId ignores the stored value and defaults
					// straight to "0".
					if (bundle.containsKey("parseId")) {
						String tempParseId = bundle.getString("parseId");
						if (!CommonUtils.isEmpty(tempParseId)) {
							userInfo.setParseId(tempParseId);
						} else {
							userInfo.setParseId("0");
						}
					} else {
						userInfo.setParseId("0");
					}

					if (bundle.containsKey("defaultTabIndex")) {
						defaultTabIndex = bundle.getInt("defaultTabIndex");
					}

					if (0 == showType) {
						// The mere presence of the key turns the flag on, whatever its value; that
						// value is copied to UserInfo unchanged.
						if (bundle.containsKey("showConversationFlag")) {// 是否显示替换得按钮
							showConversationFlag = true;
							userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
						} else {
							showConversationFlag = false;
							userInfo.setShowConversationFlag("0");
						}
					}
				}
			}
		}

	}

	private void setOPContentView() {
		if (sectionList != null && sectionList.size() > 0) {
			for (Section sec : sectionList) {
				mTitleDatas.add(sec.getTitle());
			}
		}
		// The help interface is at the last.
		mTitleDatas.add(ResUtils.getResourcesByLocale(getActivity(), ElvaData.getInstance().getUserLanguage(), ResUtils.getId(getActivity(), "string", "ab_op_help")));

		// Clamps an index that is too large to the help tab. With 2 sections plus help there are 3
		// titles, so a defaultTabIndex of 5 becomes 2.
		if (defaultTabIndex >= mTitleDatas.size()) {
			columnSelectIndex = mTitleDatas.size() - 1;
		} else {
			columnSelectIndex = defaultTabIndex;
		}
		// The order matters: initTabView colours the title at columnSelectIndex and sets
		// mItemWidth; initFragment installs the adapter; only then can initCheckView size the
		// indicator and call setCurrentItem.
		initTabView();
		initFragment();
		initCheckView(columnSelectIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Message 0 is delivered 300 ms later and rebuilds the tabs for the new screen width. It
		// carries the current index and scroll offset.
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = columnSelectIndex;
		msg.obj = offsetCurrent;
		myHandler.sendMessageDelayed(msg, 300);
	}

	/**
	 * @Title initTabView
	 * @Description set the TabView
	 */
	private void initTabView() {
		// 动态设置Button的宽度和屏幕的宽度
		int count = mTitleDatas.size();
		mScreenWidth = getWindowsWidth();
		// In landscape, the notch width is removed from the usable width.
		if (!ABMobileUtil.isScreenPortrait(getActivity())) {
			mScreenWidth -= ABNotchPhoneUtils.notchWidth;
		}
		// This is integer division, so the remainder is dropped. For example, 1082 px over 4 tabs
		// gives 270 each, and the row below is set to 1080.
		mItemWidth = mScreenWidth / count;
		// Clears the old titles because this method runs again on every configuration change.
		mColumnContent.removeAllViews();
		for (int i = 0; i < count; i++) {
			LayoutParams params = new LayoutParams(mItemWidth, LayoutParams.WRAP_CONTENT);
			TextView localTextView = new TextView(getContext());
			localTextView.setGravity(Gravity.CENTER);
			localTextView.setText(mTitleDatas.get(i));
			localTextView.setTextColor(Color.GRAY);
			if (columnSelectIndex == i) {
				localTextView.setTextColor(Color.BLACK);
			}
			mColumnContent.addView(localTextView, i, params);

		}

		LayoutParams columuParams = (LayoutParams) mColumnContent.getLayoutParams();

		columuParams.width = mItemWidth * count;
		mColumnContent.setLayoutParams(columuParams);
		// Click handlers can only be attached after the title views above exist.
		setCheckTitleClick();
	}

	private void initFragment() {
		// The help fragment is added last, so its page index is mTitleDatas.size() - 1, which
		// matches the help title.
		fragments = new ArrayList<Fragment>();
		if (sectionList != null && sectionList.size() > 0) {
			for (int i = 0; i < sectionList.size(); i++) {
				Bundle bundle = new Bundle();
				bundle.putString("sectionID", sectionList.get(i).getSectionId());
				ListFragment lf = new ListFragment();
				lf.setArguments(bundle);
				fragments.add(lf);
			}
		}
		ChatMainFragment lf = new ChatMainFragment();
		lf.setArguments(initGetHelpView());
		fragments.add(lf);

		mViewPager.removeAllViews();
		int size = mTitleDatas.size();
		// The offscreen limit equals the tab count, so every page is kept alive when the user
		// switches tabs.
		mViewPager.setOffscreenPageLimit(size);
		if (mAdapetr != null) {
			mAdapetr.clearFragment();
		}
		mAdapetr = new FragmentPagerAdapter(getChildFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapetr);
		mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * @Title initGetHelpView
	 * @Description get bundle to the "Get Help" fragment 
	 * @return Bundle
	 */
	private Bundle initGetHelpView() {
		// Reads UserInfo after initBundleData has updated it, applying the same fallbacks again
		// for the help page's arguments.
		String uid = "";
		uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
		if (CommonUtils.isEmpty(uid)) {
			uid = ElvaServiceController.getInstance().getDeviceInfo()
					.getDeviceId();
		}

		String name = "";
		name = ElvaServiceController.getInstance().getUserInfo().getUserName();
		if (CommonUtils.isEmpty(name)) {
			name = "anonymous";
		}

		String serverId = "";
		serverId = ElvaServiceController.getInstance().getUserInfo()
				.getServerId();
		if (CommonUtils.isEmpty(serverId)) {
			serverId = "-1";
		}

		String parseId = "";
		parseId = ElvaServiceController.getInstance().getUserInfo()
				.getParseId();
		if (CommonUtils.isEmpty(parseId)) {
			parseId = "0";
		}

		String pic = "default_player_elva";

		Bundle bundle = new Bundle();
		bundle.putInt("showType", showType);
		bundle.putString("userName", name);
		bundle.putString("userPic", pic);
		bundle.putString("userId", uid);
		bundle.putString("serverId", serverId);
		// The key is added only when the flag is on, and then with the value "1".
		if (showConversationFlag) {
			bundle.putString("showConversationFlag", "1");
		}
		bundle.putString("parseId", parseId);
		// This may be null when no custom data was found.
		bundle.putString("customData", customDataStr);
		return bundle;
	}

	/**
	 * @Title initCheckView
	 * @Description initiate the Tab selected view
	 * @param index position
	 */
	private void initCheckView(int index) {
		// Gives the indicator the width of one tab and resets its margin to the first slot before
		// moving the pager to index.
		setCheckView(index);
		isCanShowConversation(index);
		indicateParams.width = mItemWidth;
		indicateParams.setMargins(0, 0, 0, 0);
		indicateTV.setLayoutParams(indicateParams);
		mViewPager.setCurrentItem(index);
	}

	/**
	 * @Title setCheckView
	 * @Description Displays the current Tab selected page
	 * @param position position
	 */
	private void setCheckView(final int position) {
		// Returns before touching colours when there are no pages; otherwise it records the index
		// and blacks out only the selected title.
		if (fragments.isEmpty())
			return;
		columnSelectIndex = position;
		TextView textView;
		for (int i = 0; i < mColumnContent.getChildCount(); i++) {
			textView = (TextView) mColumnContent.getChildAt(i);
			textView.setTextColor(Color.GRAY);
			if (i == position) {
				textView.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * @Title setCheckTitleClick
	 * @Description switch to the tab whose title is clicked
	 */
	private void setCheckTitleClick() {
		TextView textView;
		for (int i = 0; i < mColumnContent.getChildCount(); i++) {
			textView = (TextView) mColumnContent.getChildAt(i);
			// The tag stores each title's index, which the click handler reads back to pick the
			// page.
			textView.setTag(i);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					columnSelectIndex = index;
					isCanShowConversation(columnSelectIndex);
					mViewPager.setCurrentItem(index);
				}
			});
		}
	}

	/**
	 * @Title getWindowsWidth
	 * @Description Get the width of screen
	 */
	private int getWindowsWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * @Title isCanShowConversation
	 * @Description whether to show Conversation button
	 * @param curPosition position
	 */
	private void isCanShowConversation(int curPosition) {
		ChatMainFragment chatMainFragment = ChatServiceActivity.getChatFragment();
		if (chatMainFragment != null) {
			int count = mTitleDatas.size();
			int lastCount = count - 1;
			// The last tab is the help tab; when count is 1, help is the only tab.
			if (count == 1 || (curPosition == lastCount)) {
				isBotView = true;
				chatMainFragment.hideOPConversationShowButton(true);
				chatMainFragment.hideFaqlistButton(false);
			} else {
				isBotView = false;
				chatMainFragment.hideOPConversationShowButton(false);
				chatMainFragment.hideFaqlistButton(true);
			}
		}
	}

	/**
	 * parsing the select position and press offset value to change the
	 * indicators end location
	 *
	 */
	private void initStartAnimation(int position, float offset) {
		columnSelectIndex = position;
		isCanShowConversation(columnSelectIndex);
		// The indicator is hidden when there are no pages.
		if (fragments.isEmpty()) {
			indicateTV.setVisibility(View.GONE);
		} else {
			indicateTV.setVisibility(View.VISIBLE);
		}
		// The indicator's left margin is width * (position + offset). For example, width 270,
		// position 1 and offset 0.5 give 405 px; with offset 0 this reduces to width * position.
		if (offset == 0) {
			indicateParams.setMargins(indicateParams.width * position, 0, 0, 0);
		} else {
			indicateParams.setMargins((int) (indicateParams.width * (position + offset)), 0, 0, 0);
		}

		indicateTV.setLayoutParams(indicateParams);
	}

	class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixes) {
			// Records the position and offset, then hands the indicator move to the handler
			// through message 1.
			columnSelectIndex = position;
			offsetCurrent = offset;
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = position;
			msg.obj = offset;
			myHandler.sendMessage(msg);
		}

		@Override
		public void onPageSelected(int position) {
			columnSelectIndex = position;
			// Updates the button state and the title colours for a settled page; the indicator
			// itself is moved only by the scroll messages.
			isCanShowConversation(position);
			setCheckView(position);
		}
	}

	static class MyHandler extends Handler {
		/**
		 * Holds the fragment weakly so that queued messages do not keep it alive; a cleared
		 * reference makes handleMessage return early.
		 */
		private final WeakReference<Fragment> mFragment;

		MyHandler(Fragment classifyFragment) {
			mFragment = new WeakReference<Fragment>(classifyFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ClassifyFragment fragment = (ClassifyFragment) mFragment.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			// Rebuild order: initTabView recomputes the widths, initCheckView resets the indicator
			// to the current tab, and initStartAnimation reapplies the saved scroll offset from
			// the message.
			case 0:
				fragment.initTabView();
				fragment.initCheckView(fragment.columnSelectIndex);
				fragment.initStartAnimation(msg.arg1, (Float) msg.obj);

				break;
			case 1:
				// Moves the indicator to follow an in-progress swipe.
				fragment.initStartAnimation(msg.arg1, (Float) msg.obj);
				break;
			}
		}
	};
}
