package com.miraro.chatbot.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Notch (display cut-out) detection per vendor, and the layout margins that keep the SDK screens
 * clear of the notch. Type codes: 0 other (API 28+), 1 vivo, 2 Huawei/Honor, 3 OPPO, 4 Xiaomi.
 */
public class ABNotchPhoneUtils {
	/** Width the notch margins take in landscape (left + right), 0 otherwise. */
	public static int notchWidth = 0;

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/** vivo reports its notch through FtFeature.isFeatureSupport(0x20). */
	public static boolean HasNotchVivo(Activity activity) {
		try {
			Class<?> ftFeature = activity.getClassLoader().loadClass("android.util.FtFeature");
			Method method = ftFeature.getMethod("isFeatureSupport", int.class);
			return (Boolean) method.invoke(ftFeature, 0x20);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasNotchAtHuawei(Activity activity) {
		try {
			Class<?> notchUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method method = notchUtil.getMethod("hasNotchInScreen");
			return (Boolean) method.invoke(notchUtil);
		} catch (Exception e) {
			return false;
		}
	}

	/** {width, height} of the Huawei notch in portrait pixels, {0, 0} when unknown. */
	public static int[] getNotchSizeAtHuawei(Activity activity) {
		try {
			Class<?> notchUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method method = notchUtil.getMethod("getNotchSize");
			return (int[]) method.invoke(notchUtil);
		} catch (Exception e) {
			return new int[] { 0, 0 };
		}
	}

	public static boolean HasNotchOPPO(Activity activity) {
		return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
	}

	/** MIUI sets the system property ro.miui.notch to 1 on notch phones. */
	public static boolean HasNotchXiaoMi(Activity activity) {
		try {
			Class<?> properties = activity.getClassLoader().loadClass("android.os.SystemProperties");
			Method method = properties.getMethod("getInt", String.class, int.class);
			return (Integer) method.invoke(properties, "ro.miui.notch", 0) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/** Android P and up: the display reports a cut-out. */
	public static boolean hasNotchOther(Activity activity) {
		return getDisplayCutout(activity) != null;
	}

	/**
	 * {width, height} of the first cut-out in portrait terms (height is its depth into the screen),
	 * {0, 0} when there is none.
	 */
	public static int[] getNotchSizeAtOther(Activity activity) {
		DisplayCutout cutout = getDisplayCutout(activity);
		if (cutout != null && !cutout.getBoundingRects().isEmpty()) {
			Rect rect = cutout.getBoundingRects().get(0);
			int w = rect.width(), h = rect.height();
			return w >= h ? new int[] { w, h } : new int[] { h, w };
		}
		return new int[] { 0, 0 };
	}

	public static int getStatusBarHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * Android P and up: lets the window use the area beside the notch; onConfigurationChanged then
	 * keeps the layout out of the notch itself.
	 */
	public static void setStatusBarScreen(Activity activity) {
		if (Build.VERSION.SDK_INT >= 28) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			activity.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Portrait: clears the top and side margins of viewGroup. Landscape (90 or 270): sets side margins
	 * wide enough for the notch. Rotation 180 matches no branch and keeps the current margins.
	 * Nothing changes without a notch.
	 */
	public static void onConfigurationChanged(Activity activity, boolean isNotch, int type, ViewGroup viewGroup) {
		if (viewGroup == null || !(viewGroup.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}
		int rotation = getDisplayRotation(activity);
		if (rotation == 0) {
			// 竖屏
			topChange(isNotch, type, viewGroup);
		} else if (rotation == 90 || rotation == 270) {
			// 横屏 landscape
			leftAndRightChange(activity, isNotch, type, viewGroup);
		}
	}

	/**
	 * 竖屏下，适配顶部刘海
	 */
	private static void topChange(boolean isNotch, int type, ViewGroup viewGroup) {
		if (isNotch && type >= 0 && type <= 4) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewGroup.getLayoutParams();
			lp.topMargin = 0;
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			viewGroup.setLayoutParams(lp);
			notchWidth = 0;
		}
	}

	/**
	 * 横屏下，适配左右两侧刘海
	 */
	private static void leftAndRightChange(Activity activity, boolean isNotch, int type, ViewGroup viewGroup) {
		if (isNotch) {
			int left;
			int right;
			switch (type) {
				case 0:
					//Android P上非华为、VOIVO、小米、OPPO手机
					int[] sizeAtOther = getNotchSizeAtOther(activity);
					left = sizeAtOther[1];
					right = sizeAtOther[1];
					break;
				case 1:
					// VOIVO
					left = DensityUtil.dp2px(activity, 32);
					right = 120;
					break;
				case 2:
					// 华为
					int[] sizeAtHuawei = getNotchSizeAtHuawei(activity);
					left = sizeAtHuawei[1];
					right = sizeAtHuawei[1];
					break;
				case 3:
					// OPPO
					left = 80;
					right = 80;
					break;
				case 4:
					// 小米刘海手机
					left = getStatusBarHeight(activity);
					right = left;
					break;
				default:
					return;
			}
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewGroup.getLayoutParams();
			lp.leftMargin = left;
			lp.rightMargin = right;
			lp.topMargin = 0;
			lp.bottomMargin = 0;
			viewGroup.setLayoutParams(lp);
			notchWidth = left + right;
		}
	}

	/**
	 * A null activity is treated as rotation 0, which means portrait.
	 */
	private static int getDisplayRotation(Activity activity) {
		if (activity == null) {
			return 0;
		}
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}

	private static DisplayCutout getDisplayCutout(Activity activity) {
		if (Build.VERSION.SDK_INT >= 29) {
			return activity.getWindowManager().getDefaultDisplay().getCutout();
		}
		if (Build.VERSION.SDK_INT >= 28) {
			WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
			if (insets != null) {
				return insets.getDisplayCutout();
			}
		}
		return null;
	}
}
