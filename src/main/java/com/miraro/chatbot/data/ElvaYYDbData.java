package com.miraro.chatbot.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.FaqsDBHelper;
import com.miraro.chatbot.db.constants.FaqsColumns;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade over a second FAQ set kept in its own tables of the FAQ database: the OP ("yy") set by
 * default, or the form set. Sections are flat: each faqlist item has "sectionId", "title" and
 * "faqs"; faq items are as in the main set plus optional "lastUpdateTime", "lastUpdateDate" and
 * "imgUrl". Readers return null while hasSaveFaqYY is false, like ElvaDbData.
 */
public class ElvaYYDbData {
	private final FaqsDBHelper dbHelper = FaqsDBHelper.getInstance();
	private final String sectionsTable;
	private final String faqsTable;

	public ElvaYYDbData() {
		this("yy");
	}

	/**
	 * @param store "yy" for the OP set, "form" for the form set
	 */
	public ElvaYYDbData(String store) {
		sectionsTable = "sections_" + store;
		faqsTable = "faqs_" + store;
	}

	/**
	 * The valid sections, in server order.
	 */
	public List<Section> getAllSection() {
		if (!ElvaServiceController.getInstance().hasSaveFaqYY) {
			return null;
		}
		List<Section> sections = new ArrayList<>();
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query(sectionsTable, null, "isValid=1", null, null, null, "_id");
			while (cursor.moveToNext()) {
				sections.add(new Section(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getPosition()));
			}
			cursor.close();
			dbHelper.close();
		}
		return sections;
	}

	/**
	 * The valid faqs of a section without their bodies, in server order.
	 */
	public List<Faq> getFaqListBySectionId(String sectionId) {
		if (!ElvaServiceController.getInstance().hasSaveFaqYY) {
			return null;
		}
		List<Faq> faqs = new ArrayList<>();
		if (TextUtils.isEmpty(sectionId)) {
			return faqs;
		}
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query(faqsTable, FaqsColumns.UI_COLUMNS_YY, "sectionId = ? and isValid=1", new String[] { sectionId }, null, null, "_id");
			while (cursor.moveToNext()) {
				faqs.add(new Faq(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), null,
						cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8)));
			}
			cursor.close();
			dbHelper.close();
		}
		return faqs;
	}

	/**
	 * The full faq, or null when no row matches or the id is empty.
	 */
	public Faq getFaq(String faqId) {
		if (!ElvaServiceController.getInstance().hasSaveFaqYY || TextUtils.isEmpty(faqId)) {
			return null;
		}
		Faq faq = null;
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query(faqsTable, null, "faqId = ?", new String[] { faqId }, null, null, null);
			if (cursor.moveToFirst()) {
				faq = new Faq(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8), cursor.getString(9), cursor.getString(10));
			}
			cursor.close();
			dbHelper.close();
		}
		return faq;
	}

	/**
	 * Replaces the stored set with the server's faqlist in one transaction; a malformed entry
	 * keeps the old data. Returns true when a valid section was stored.
	 */
	public boolean saveAllData(JSONArray jsonArray) {
		boolean hasData = false;
		synchronized (dbHelper) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				database.delete(faqsTable, null, null);
				database.delete(sectionsTable, null, null);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject section = jsonArray.getJSONObject(i);
					String sectionId = section.getString("sectionId");
					JSONArray faqs = section.optJSONArray("faqs");
					int isValid = 0;
					for (int j = 0; faqs != null && j < faqs.length(); j++) {
						JSONObject faq = faqs.getJSONObject(j);
						ContentValues values = new ContentValues();
						values.put("faqId", faq.getString("kmContentId"));
						values.put("publishId", faq.getString("kmMainid"));
						values.put("sectionId", sectionId);
						values.put("title", faq.getString("question"));
						values.put("body", faq.getString("content"));
						values.put("isValid", faq.getInt("isValid"));
						values.put("lastUpdateTime", faq.optString("lastUpdateTime"));
						values.put("lastUpdateDate", faq.optString("lastUpdateDate"));
						values.put("imgUrl", faq.optString("imgUrl"));
						database.insert(faqsTable, null, values);
						if (faq.getInt("isValid") == 1) {
							isValid = 1;
						}
					}
					ContentValues values = new ContentValues();
					values.put("sectionId", sectionId);
					values.put("title", section.getString("title"));
					values.put("isValid", isValid);
					database.insert(sectionsTable, null, values);
					hasData = hasData || isValid == 1;
				}
				database.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
				hasData = false;
			} finally {
				database.endTransaction();
				dbHelper.close();
			}
		}
		return hasData;
	}
}
