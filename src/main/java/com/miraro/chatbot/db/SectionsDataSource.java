package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miraro.chatbot.db.model.ParentSection;
import com.miraro.chatbot.db.model.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sections of the server's faqlist: each item has "sectionId", "title", and may have "faqs" (faq
 * items, see FaqsDataSource) and "sections" (its sub-sections, same shape). A section is valid
 * when it holds a valid faq or a valid sub-section. Same locking as FaqsDataSource.
 */
public class SectionsDataSource implements SectionDAO {
	private final FaqsDBHelper dbHelper = FaqsDBHelper.getInstance();
	private SQLiteDatabase database;

	/**
	 * Positions follow the table order: _id, sectionId, title, isValid, parentId,
	 * isParentSection. The order is the row's position in the cursor.
	 */
	private static Section cursorToSection(Cursor cursor) {
		if (cursor.getInt(5) == 1) {
			return new ParentSection(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getPosition());
		}
		return new Section(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getPosition());
	}

	/**
	 * Adds the sections and their faqs in one transaction. As in addFaqsUnsafe, a malformed entry
	 * skips the rest of its list and the rows before it stay.
	 */
	@Override
	public void storeSections(JSONArray sections) {
		synchronized (dbHelper) {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				storeSections("", sections);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				dbHelper.close();
			}
		}
	}

	/**
	 * Returns true if any stored section is valid.
	 */
	private boolean storeSections(String parentId, JSONArray sections) {
		boolean hasValid = false;
		try {
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.getJSONObject(i);
				String sectionId = section.getString("sectionId");
				JSONArray subSections = section.optJSONArray("sections");
				boolean isParent = subSections != null && subSections.length() > 0;
				boolean isValid = isParent && storeSections(sectionId, subSections);
				JSONArray faqs = section.optJSONArray("faqs");
				if (faqs != null && FaqsDataSource.addFaqsUnsafe(database, sectionId, faqs)) {
					isValid = true;
				}
				ContentValues values = new ContentValues();
				values.put("sectionId", sectionId);
				values.put("title", section.getString("title"));
				values.put("isValid", isValid ? 1 : 0);
				values.put("parentId", parentId);
				values.put("isParentSection", isParent ? 1 : 0);
				database.insert("sections", null, values);
				hasValid = hasValid || isValid;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hasValid;
	}

	/**
	 * Returns null when no row matches or the id is empty.
	 */
	@Override
	public Section getSection(String sectionId) {
		if (TextUtils.isEmpty(sectionId)) {
			return null;
		}
		Section section = null;
		synchronized (dbHelper) {
			database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query("sections", null, "sectionId = ?", new String[] { sectionId }, null, null, null);
			if (cursor.moveToFirst()) {
				section = cursorToSection(cursor);
			}
			cursor.close();
			dbHelper.close();
		}
		return section;
	}

	/**
	 * The valid top-level sections, in server order.
	 */
	@Override
	public List<Section> getAllSections() {
		return getSections("");
	}

	@Override
	public List<Section> getAllSubSections(String parentSectionId) {
		if (TextUtils.isEmpty(parentSectionId)) {
			return new ArrayList<>();
		}
		return getSections(parentSectionId);
	}

	private List<Section> getSections(String parentId) {
		List<Section> sections = new ArrayList<>();
		synchronized (dbHelper) {
			database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query("sections", null, "parentId = ? and isValid=1", new String[] { parentId }, null, null, "_id");
			while (cursor.moveToNext()) {
				sections.add(cursorToSection(cursor));
			}
			cursor.close();
			dbHelper.close();
		}
		return sections;
	}

	/**
	 * Deletes the faqs as well, since storeSections stores them with their sections.
	 */
	@Override
	public void clearSectionsData() {
		synchronized (dbHelper) {
			database = dbHelper.getWritableDatabase();
			database.delete("faqs", null, null);
			database.delete("sections", null, null);
			dbHelper.close();
		}
	}
}
