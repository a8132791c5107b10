package com.obroto.inoreader.search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The recent searches: each word the user searched for, with its icon and the time it was last
 * searched. Rows use the search-suggestion column names, so a cursor over the table can feed a
 * suggestions list as it is.
 */
public class SearchDatabase {
    private static final String DATABASE_NAME = "search.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RECENT = "recent_searches";

    /**
     * The suggestion column names let a cursor over this table serve as search suggestions without
     * any mapping.
     */
    public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String KEY_ICON = SearchManager.SUGGEST_COLUMN_ICON_1;
    public static final String KEY_TIME = "search_time";

    /**
     * Each caller makes its own helper for one call, often off the UI thread; every method closes
     * the database before it returns.
     */
    public static class SearchOpenHelper extends SQLiteOpenHelper {

        public SearchOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint keeps one row per word, which is why addWord updates before it
            // inserts.
            db.execSQL("CREATE TABLE " + TABLE_RECENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_WORD + " TEXT NOT NULL UNIQUE, " + KEY_ICON + " INTEGER, " + KEY_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so the search history is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT);
            onCreate(db);
        }

        /** Stores the word as the newest search; a word already there only gets the new time and icon. */
        public void addWord(String word, int icon) {
            // Blank words are skipped. Other words are stored as typed and matched exactly, so
            // "tech" and "Tech " are two rows.
            if (word == null || word.trim().isEmpty()) return;
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_ICON, icon);
                values.put(KEY_TIME, System.currentTimeMillis());
                // When the update matches no row, the word is new and is inserted with the same
                // time and icon.
                if (db.update(TABLE_RECENT, values, KEY_WORD + " = ?", new String[]{word}) == 0) {
                    values.put(KEY_WORD, word);
                    db.insert(TABLE_RECENT, null, values);
                }
            } finally {
                close();
            }
        }

        /** Up to limit recent words that start with prefix (any case), newest first; all of them for "". */
        public ArrayList<String> resentWordsStartWith(String prefix, int limit) {
            ArrayList<String> words = new ArrayList<String>();
            // % and _ in the typed text are matched literally.
            String pattern = (prefix == null ? "" : prefix)
                    .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            try (Cursor cursor = getReadableDatabase().query(TABLE_RECENT, new String[]{KEY_WORD},
                    KEY_WORD + " LIKE ? ESCAPE '\\'", new String[]{pattern},
                    null, null, KEY_TIME + " DESC", String.valueOf(limit))) {
                int column = cursor.getColumnIndexOrThrow(KEY_WORD);
                while (cursor.moveToNext()) words.add(cursor.getString(column));
            } finally {
                // The cursor has already been closed by try-with-resources when this finally block
                // closes the database.
                close();
            }
            return words;
        }

        public void deleteWord(String word) {
            try {
                getWritableDatabase().delete(TABLE_RECENT, KEY_WORD + " = ?", new String[]{word});
            } finally {
                close();
            }
        }

        public void deleteSearchHistory() {
            try {
                getWritableDatabase().delete(TABLE_RECENT, null, null);
            } finally {
                close();
            }
        }
    }
}
