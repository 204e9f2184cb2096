package com.miraro.chatbot.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Static Activity helpers shared by the SDK screens: keyboard, permissions, speech input, toasts
 * by string name, picked-file paths, language names and the store page.
 */
public class ABMobileUtil {

	/**
	 * The locale for the SDK's own strings: the SDK user language ("zh-TW" becomes "zh_TW"), or the
	 * device locale when none is set.
	 */
	public static String getDefaultForLocalLanguage(String language) {
		if (TextUtils.isEmpty(language)) {
			return Locale.getDefault().toString();
		}
		return language.trim().replace('-', '_');
	}

	/**
	 * The language name the FAQ data is kept under: the lower-case language part ("en_US" gives
	 * "en"), except Chinese, which keeps its region ("zh-tw" gives "zh_TW", "zh" gives "zh_CN").
	 * An empty language gives "en".
	 */
	public static String getLanguageAlias(String language) {
		if (TextUtils.isEmpty(language)) {
			return "en";
		}
		String[] parts = language.trim().split("[_-]");
		String lang = parts[0].toLowerCase(Locale.ENGLISH);
		if ("zh".equals(lang)) {
			return parts.length > 1 ? "zh_" + parts[1].toUpperCase(Locale.ENGLISH) : "zh_CN";
		}
		return lang;
	}

	public static void hideIMM(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			boolean isOpen = imm.isActive();
			if (isOpen) {
				View v = activity.getCurrentFocus();
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	/**
	 * True only when v is an EditText and the touch is outside its rectangle. Bounds are strict,
	 * so a touch exactly on an edge counts as outside.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			float x = event.getRawX();
			float y = event.getRawY();
			if (x > left && x < right && y > top && y < bottom) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static boolean isScreenPortrait(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * True when the top activity of this app's front task has the class name className.
	 */
	public static boolean isTopActivity(String className, Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
			return className.equals(tasks.get(0).topActivity.getClassName());
		}
		return false;
	}

	/**
	 * Checking if speech recognition is presented at the device
	 */
	public static boolean isSpeechRecognitionActivityPresented(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activities = pm
				.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return activities != null && activities.size() > 0;
	}

	/**
	 * Fire an intent to start the voice recognition activity; the result comes back to
	 * onActivityResult with requestCode.
	 */
	public static void startVoiceRecognitionActivity(Activity activity, int requestCode) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speak");
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the storage read permission before a file is picked or read. Without it the permission
	 * is requested with request code permissionCode and false is returned. With it, a picked file
	 * (data of an OK onActivityResult, requestCode/resultCode as received there) is uploaded, and
	 * true is returned. From API 33 on the permission no longer exists and picked files are read
	 * through the content grant, so no check is made.
	 */
	public static boolean onActivityResultCheckSelfPermission(Activity activity, Intent data, int permissionCode,
			int requestCode, int resultCode) {
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33
				&& activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.o().out2("No read External_storage permission, requestCode:" + requestCode);
			activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, permissionCode);
			return false;
		}
		if (data != null && resultCode == Activity.RESULT_OK) {
			ABMediaUtil.tryUploadFile(activity, data);
		}
		return true;
	}

	/**
	 * After a denial: true when some permission can no longer be asked for (the user chose "don't
	 * ask again"), so only the app settings page can grant it.
	 */
	public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
		if (Build.VERSION.SDK_INT < 23) {
			return false;
		}
		for (String perm : perms) {
			if (!activity.shouldShowRequestPermissionRationale(perm)) {
				return true;
			}
		}
		return false;
	}

	public static void showMessageOKCancel(Activity activity, String message, String btnMsg,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(btnMsg, okListener).create()
				.show();
	}

	/**
	 * Falls back to the general application list when the app details screen cannot be opened.
	 */
	public static void startAppSettings(Activity activity) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			activity.startActivity(intent);
		}
	}

	/**
	 * Shows the string resource named name, on the UI thread.
	 */
	public static void showToast(Activity activity, String name) {
		showToastText(activity, activity.getString(ResUtils.getId(activity, "string", name)));
	}

	/**
	 * Shows the string resource named name formatted with arg (e.g. a size in MB).
	 */
	public static void showToast(Activity activity, String name, int arg) {
		showToastText(activity, activity.getString(ResUtils.getId(activity, "string", name), arg));
	}

	public static void showToastNoPngUpload(Activity activity) {
		showToast(activity, "no_png_upload");
	}

	private static void showToastText(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A readable file path for a picked file: the path of a file:// Uri, the media store path of a
	 * content:// Uri, or else a copy of the content in the cache folder. Null when none works.
	 */
	public static String getFileAbsolutePath(Activity activity, Uri uri) throws IOException {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		String path = null;
		String name = null;
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (dataIndex >= 0) {
						path = cursor.getString(dataIndex);
					}
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex >= 0) {
						name = cursor.getString(nameIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (path != null && new File(path).canRead()) {
			return path;
		}
		if (TextUtils.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		// The copy keeps the picked name (its extension decides image or video), without any folder part.
		File copy = new File(activity.getCacheDir(), "ElvaPick/" + new File(name).getName());
		copy.getParentFile().mkdirs();
		InputStream is = activity.getContentResolver().openInputStream(uri);
		if (is == null) {
			return null;
		}
		OutputStream os;
		try {
			os = new FileOutputStream(copy);
		} catch (IOException e) {
			is.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			is.close();
			os.close();
		}
		return copy.getAbsolutePath();
	}

	/**
	 * Opens this app's page in the store app, or in the browser when no store app is installed.
	 */
	public static void triggerStoreReview(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
