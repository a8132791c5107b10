/*
 * Keeps each home-screen widget's article list in a local SQLite table, one row per article, keyed
 * by widget id and position, with the article stored as JSON text. updateArticles swaps in whole
 * lists inside one transaction. getArticles reads one widget's list back in position order, and
 * AppDatabase's converters turn JSON to and from InoFeedArticle in both directions.
 */
package com.obroto.inoreader.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The articles each home-screen widget shows, kept so a widget can be drawn without the network.
 */
public class WidgetDatabase extends SQLiteOpenHelper {

    public WidgetDatabase(Context context) {
        // Version 1 of the file; a higher version makes SQLiteOpenHelper call onUpgrade, which
        // drops every stored widget list.
        super(context, "widgets.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE widget_articles (widget_id INTEGER, position INTEGER, data TEXT, PRIMARY KEY (widget_id, position))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS widget_articles");
        onCreate(db);
    }

    /**
     * Any failure, such as bad JSON or a database error, is logged, and the articles read before
     * it are returned, so callers get a partial or empty list instead of an exception.
     */
    public List<InoFeedArticle> getArticles(int widgetId) {
        List<InoFeedArticle> articles = new ArrayList<InoFeedArticle>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM widget_articles WHERE widget_id = ? ORDER BY position",
                new String[]{String.valueOf(widgetId)})) {
            while (c.moveToNext()) articles.add(AppDatabase.fromJson(new JSONObject(c.getString(0)), InoFeedArticle.class));
        } catch (Exception e) {
            Log.e("INOREADER", "widget getArticles: " + e);
        }
        return articles;
    }

    /** Replaces the articles of each widget in the map. */
    public void updateArticles(LinkedHashMap<Integer, List<InoFeedArticle>> widgets) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, List<InoFeedArticle>> w : widgets.entrySet()) {
                // Deleting first lets a shorter list replace a longer one without stale tail
                // positions, and an empty list clears the widget.
                db.delete("widget_articles", "widget_id = ?", new String[]{String.valueOf(w.getKey())});
                for (int i = 0; i < w.getValue().size(); i++) {
                    ContentValues v = new ContentValues();
                    v.put("widget_id", w.getKey());
                    v.put("position", i);
                    v.put("data", AppDatabase.toJson(w.getValue().get(i)).toString());
                    db.insert("widget_articles", null, v);
                }
            }
            // Reached only if every widget was written; an exception skips it, so endTransaction
            // rolls back all changes, including the deletes.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
