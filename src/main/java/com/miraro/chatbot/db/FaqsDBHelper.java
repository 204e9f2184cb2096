/*
 * Keeps one SQLite database of FAQ data on the device: a faqs and sections pair, plus a faqs_ and
 * sections_ pair for each entry of STORES. The single instance is built lazily on the first
 * getInstance call and bound to the application context of ElvaServiceController's current
 * activity. Any version change, up or down, clears the controller's FAQ key and rebuilds every
 * table empty, so stored FAQ data never survives a schema change.
 */
package com.miraro.chatbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.controller.ElvaServiceController;

public class FaqsDBHelper extends SQLiteOpenHelper {
    /**
     * Raising or lowering this value makes the next open run onUpgrade or onDowngrade, which drops
     * all stored FAQ data.
     */
    private static final int CUR_DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "__elva__db_faq";
    /**
     * Table suffixes of the ElvaYYDbData stores.
     */
    private static final String[] STORES = { "yy", "form" };

    private FaqsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
    }

    /**
     * The holder class is loaded only on the first getInstance call, so currentActivity must be
     * non-null at that moment; every later call reuses the same helper.
     */
    private static class LazyHolder {
        private static final FaqsDBHelper INSTANCE = new FaqsDBHelper(ElvaServiceController.getInstance().currentActivity.getApplicationContext());
    }

    public static FaqsDBHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE faqs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "faqId TEXT NOT NULL,"
                + "publishId TEXT NOT NULL,"
                + "sectionId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "body TEXT NOT NULL,"
                + "isValid INTEGER NOT NULL,"
                + "isHelpFull INTEGER DEFAULT 0"
                + ");");

        // parentId is "" for top-level sections.
        db.execSQL("CREATE TABLE sections ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sectionId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "isValid INTEGER NOT NULL,"
                + "parentId TEXT NOT NULL,"
                + "isParentSection INTEGER NOT NULL"
                + ");");

        // The OP ("yy") and form FAQ sets of ElvaYYDbData: flat sections, and faqs with the
        // columns of FaqsColumns.UI_COLUMNS_YY.
        for (String store : STORES) {
            // With STORES as given this yields faqs_yy, faqs_form, sections_yy and sections_form;
            // the faqs_ tables add lastUpdateTime, lastUpdateDate and imgUrl to the columns of
            // faqs.
            db.execSQL("CREATE TABLE faqs_" + store + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "faqId TEXT NOT NULL,"
                    + "publishId TEXT NOT NULL,"
                    + "sectionId TEXT NOT NULL,"
                    + "title TEXT NOT NULL,"
                    + "body TEXT NOT NULL,"
                    + "isValid INTEGER NOT NULL,"
                    + "isHelpFull INTEGER DEFAULT 0,"
                    + "lastUpdateTime TEXT,"
                    + "lastUpdateDate TEXT,"
                    + "imgUrl TEXT"
                    + ");");
            db.execSQL("CREATE TABLE sections_" + store + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sectionId TEXT NOT NULL,"
                    + "title TEXT NOT NULL,"
                    + "isValid INTEGER NOT NULL"
                    + ");");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ElvaServiceController.getInstance().clearFaqDbKey();
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ElvaServiceController.getInstance().clearFaqDbKey();
        dropTables(db);
        onCreate(db);
    }

    /**
     * Drops the same tables onCreate builds, including each per-store pair, so a table added to
     * onCreate must also be listed here for upgrades, downgrades and clearDB to remove it.
     */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS faqs");
        db.execSQL("DROP TABLE IF EXISTS sections");
        for (String store : STORES) {
            db.execSQL("DROP TABLE IF EXISTS faqs_" + store);
            db.execSQL("DROP TABLE IF EXISTS sections_" + store);
        }
    }
}
