/*
 * Stores and reads FAQ rows in the faqs table of the shared FaqsDBHelper database and filters FAQ
 * lists by tag. Each instance method takes the lock on the helper, opens the database into the
 * database field with read() or write(), runs one query or change, then closes the helper, so
 * every call reopens the database and calls from all instances are serialized. addFaqsUnsafe
 * differs: it writes through a database handle supplied by the caller, with no locking or closing.
 * Lookups by id return an empty Faq for an empty id and null when no row matches.
 */
package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miraro.chatbot.db.constants.FaqsColumns;
import com.miraro.chatbot.db.filter.FaqTagFilter;
import com.miraro.chatbot.db.model.Faq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqsDataSource implements FaqDAO {
    private final FaqsDBHelper dbHelper = FaqsDBHelper.getInstance();
    /**
     * Set by read() or write() just before each use and left pointing at a closed database after
     * close(), so it should only be used inside a read() or write() and close() span.
     */
    private SQLiteDatabase database;

    /**
     * Inserts one faqs row per JSON element under the given section and returns true once any
     * element has isValid equal to 1, staying true for later elements. A JSONException, such as a
     * missing key, ends the loop and the rows already inserted stay. Example: isValid values 0, 1,
     * 0 give true; all 0 or an empty array give false.
     */
    public static boolean addFaqsUnsafe(SQLiteDatabase database, String sectionPublishId, JSONArray faqs) {
        // If the section got non empty faqs data from server, put data into faqs Tables
        boolean isFirstValid=false;
        try {
            for (int j = 0; j < faqs.length(); j++){
                JSONObject faq = faqs.getJSONObject(j);
                database.insert("faqs", null, faqToContentValues(sectionPublishId, faq));
                if(!isFirstValid)
                    isFirstValid=faq.getInt("isValid")==1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isFirstValid;
    }

    /**
     * Needs a query with a null projection, so positions follow the table order: _id, faqId,
     * publishId, sectionId, title, body, isValid, isHelpFull.
     */
    private static Faq cursorToFaq(Cursor cursor) {
        return new Faq(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getInt(6), // isValid
                cursor.getInt(7) // isHelpFull
        );
    }

    /**
     * Assumes the UI projection returns faqId, publishId, sectionId, title, isValid and isHelpFull
     * in that order; id becomes 0 and body null.
     */
    private static Faq cursorToFaqForUI(Cursor cursor) {
        return new Faq(
                0L,
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                null,
                cursor.getInt(4), //isValid
                cursor.getInt(5) //isHelpFull
        );
    }

    /**
     * Fills only the identity and text columns, so updateFaq leaves a row's isValid and isHelpFull
     * as they were.
     */
    private static ContentValues faqToContentValues(Faq faq) {
        ContentValues values = new ContentValues();
        values.put("faqId", faq.getFaqId());
        values.put("publishId", faq.getPublishId());
        values.put("sectionId", faq.getSectionId());
        values.put("title", faq.getTitle());
        values.put("body", faq.getBody());
        return values;
    }

    /**
     * Maps server keys to columns: kmContentId to faqId, kmMainid to publishId, question to title,
     * content to body, and isValid as is; the section comes from the argument, not from the JSON.
     */
    private static ContentValues faqToContentValues(String sectionPublishId, JSONObject faq) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("faqId", faq.getString("kmContentId"));
        values.put("publishId", faq.getString("kmMainid"));
        values.put("sectionId", sectionPublishId);
        values.put("title", faq.getString("question"));
        values.put("body", faq.getString("content"));
        values.put("isValid", faq.getInt("isValid"));
        return values;
    }

    public void write() {
        database = dbHelper.getWritableDatabase();
    }

    public void read() {
        database = dbHelper.getReadableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Drops and recreates every table of the helper, the per-store ones included, while holding
     * the same lock as the other methods here.
     */
    public void clearDB() {
        synchronized (dbHelper) {
            read();
            dbHelper.dropTables(database);
            dbHelper.onCreate(database);
            close();
        }
    }

    private void createFaq(Faq faq) {
        ContentValues values = faqToContentValues(faq);
        synchronized (dbHelper) {
            write();
            database.insert("faqs", null, values);
            close();
        }
    }

    private void updateFaq(Faq faq) {
        ContentValues values = faqToContentValues(faq);
        synchronized (dbHelper) {
            write();
            database.update(
                    "faqs",
                    values,
                    "faqId = ?",
                    new String[]{ faq.getFaqId() }
            );
            close();
        }
    }

    @Override
    public void addFaq(Faq faq) {
        // getFaq returns an empty Faq rather than null for an empty id, so such a call goes to
        // updateFaq; otherwise an existing row with this faqId selects update and no row selects
        // insert.
        if (getFaq(faq.getFaqId()) == null) {
            createFaq(faq);
        } else {
            updateFaq(faq);
        }
    }

    @Override
    public void removeFaq(String faqPublishId) {
        // A null or empty id deletes nothing; the match is on the faqId column, not on publishId.
        if (!TextUtils.isEmpty(faqPublishId)) {
            synchronized (dbHelper) {
                write();
                String whereClause = "faqId=?";
                String[] whereArgs = {
                        faqPublishId,
                };
                database.delete("faqs", whereClause, whereArgs);
                close();
            }
        }
    }

    @Override
    public Faq getFaq(String faqId) {
        if (TextUtils.isEmpty(faqId)) {
            return new Faq();
        }
        Faq newFaq = null;
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, "faqId = ?", new String[] { faqId }, null, null, null);
            // If several rows share the faqId, only the first one the query returns is used.
            if (cursor.moveToFirst()) {
                newFaq = cursorToFaq(cursor);
            }
            cursor.close();
            close();
        }
        return newFaq;
    }

    @Override
    public Faq getFaqByPublishId(String faqPublishId) {
        if (TextUtils.isEmpty(faqPublishId)) {
            return new Faq();
        }
        Faq newFaq = null;
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, "publishId = ?", new String[] { faqPublishId }, null, null, null);
            if (cursor.moveToFirst()) {
                newFaq = cursorToFaq(cursor);
            }
            cursor.close();
            close();
        }
        return newFaq;
    }

    @Override
    public List<Faq> getFaqsDataForSection(String sectionPublishId) {
        if (TextUtils.isEmpty(sectionPublishId)) {
            return new ArrayList<>();
        }
        List<Faq> newFaqs = new ArrayList<>();
        synchronized (dbHelper) {
            read();
            // The null projection gives full rows in table order, as cursorToFaq needs, and only
            // rows with isValid=1 are returned.
            Cursor cursor = database.query("faqs", null, "sectionId = ? and isValid=1", new String[] { sectionPublishId }, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Faq faq = cursorToFaq(cursor);
                    newFaqs.add(faq);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            close();
        }
        return newFaqs;
    }

    @Override
    public List<Faq> getFaqsForSection(String sectionPublishId) {
        if (TextUtils.isEmpty(sectionPublishId)) {
            return new ArrayList<>();
        }
        List<Faq> newFaqs = new ArrayList<>();
        synchronized (dbHelper) {
            read();
            // The UI projection must keep the column order cursorToFaqForUI reads, or values land
            // in the wrong Faq fields.
            Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS, "sectionId = ? and isValid=1", new String[] { sectionPublishId }, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Faq faq = cursorToFaqForUI(cursor);
                    newFaqs.add(faq);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            close();
        }
        return newFaqs;
    }

    @Override
    public void updateIsHelpFull(boolean isHelpFull, String faqId) {
        ContentValues values = new ContentValues();
        // A false rating is stored as -1, keeping it distinct from the column default 0 of a row
        // never rated; a faqId with no row changes nothing.
        values.put("isHelpFull", isHelpFull ? 1 : -1);
        synchronized (dbHelper) {
            write();
            database.update("faqs", values, "faqId = ?", new String[] { faqId });
            close();
        }
    }

    /**
     * Matches with LIKE, so the search ignores ASCII case.
     */
    @Override
    public List<Faq> searchFaqs(String keyword, boolean inBody) {
        List<Faq> newFaqs = new ArrayList<>();
        // The keyword is wrapped in % on both sides, and a % or _ inside it still acts as a LIKE
        // wildcard. Example: keyword "pay" in title mode matches a valid row titled "Payment
        // help".
        String selection = (inBody ? "body" : "title") + " LIKE ? and isValid=1";
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, selection, new String[] { "%" + keyword + "%" }, null, null, null);
            // moveToNext from the start position also reads the first row, so an empty result
            // gives an empty list.
            while (cursor.moveToNext()) {
                newFaqs.add(cursorToFaq(cursor));
            }
            cursor.close();
            close();
        }
        return newFaqs;
    }

    @Override
    public List<Faq> getFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        // A null filter returns the very list passed in, not a copy; so do UNDEFINED and any other
        // operator the switch does not name.
        if (faqTagFilter == null) {
            return faqs;
        }
        List<Faq> filteredFaqs;
        switch (faqTagFilter.getOperator()) {
            case AND:
                filteredFaqs = getANDFilteredFaqs(faqs, faqTagFilter);
                break;
            case OR:
                filteredFaqs = getORFilteredFaqs(faqs, faqTagFilter);
                break;
            case NOT:
                filteredFaqs = getNOTFilteredFaqs(faqs, faqTagFilter);
                break;
            case UNDEFINED:
            default:
                filteredFaqs = faqs;
                break;
        }
        return filteredFaqs;
    }

    @Override
    public List<Faq> getFaqsForSection(String sectionPublishId, FaqTagFilter faqTagFilter) {
        // Loads the section's valid full rows, then filters them; an empty section id yields an
        // empty list.
        List<Faq> faqsForSection = getFaqsDataForSection(sectionPublishId);
        return getFilteredFaqs(faqsForSection, faqTagFilter);
    }

    private List<Faq> getANDFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        List<Faq> filteredFaqs = new ArrayList<>();
        for (Faq faq : faqs) {
            List<String> filterTags = new ArrayList<>(Arrays.asList(faqTagFilter.getTags()));
            if (filterTags.isEmpty()) {
                filteredFaqs.add(faq);
            }
        }
        return filteredFaqs;
    }

    private List<Faq> getORFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        return new ArrayList<>();
    }

    private List<Faq> getNOTFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        return new ArrayList<>();
    }
}
