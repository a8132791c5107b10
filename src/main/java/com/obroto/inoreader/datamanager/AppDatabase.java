/*
 * Keeps the reader's data in SQLite tables. Objects are stored as JSON built from their public
 * fields by toJson and rebuilt by fromJson. The columns beside that JSON copy only the fields that
 * queries filter, sort or search on. Articles are linked to streams in a separate table:
 * addArticlesToStream fills it and getArticlesWithParentId reads it for paged, optionally searched
 * lists. Stream ids are cut to a user-neutral form both where they are stored and where they are
 * matched. getUserInfo finds its row through the "userId" param, so that param must be set before
 * stored user info can be read.
 */
package com.obroto.inoreader.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The app's SQLite store: named params, the signed-in user's info, the subscription tree, the
 * streams kept offline and their articles.
 * A version change (Constants.DB_VERSION) drops and rebuilds the tables.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "inoreader.db";

    public AppDatabase(Context context) {
        super(context, DB_NAME, null, Constants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table except params and article_streams keeps the whole object as JSON in its data
        // column.
        db.execSQL("CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE user_info (user_id TEXT PRIMARY KEY, data TEXT)");
        // id, time and title are copied out of the article's JSON so pages can be ordered by time
        // and searched by title without parsing data.
        db.execSQL("CREATE TABLE articles (id INTEGER PRIMARY KEY, time INTEGER, title TEXT, data TEXT)");
        // The composite key lets the same article and stream link be inserted again without
        // creating duplicates.
        db.execSQL("CREATE TABLE article_streams (article_id INTEGER, stream_id TEXT, PRIMARY KEY (article_id, stream_id))");
        db.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY, type TEXT, title TEXT, data TEXT)");
        db.execSQL("CREATE TABLE offline_items (id TEXT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: every kept row is dropped, and onCreate rebuilds empty tables.
        db.execSQL("DROP TABLE IF EXISTS params");
        db.execSQL("DROP TABLE IF EXISTS user_info");
        db.execSQL("DROP TABLE IF EXISTS articles");
        db.execSQL("DROP TABLE IF EXISTS article_streams");
        db.execSQL("DROP TABLE IF EXISTS items");
        db.execSQL("DROP TABLE IF EXISTS offline_items");
        onCreate(db);
    }

    /** The value stored under key, or null when there is none. */
    public String getParamValue(String key) {
        // key is the primary key, so there is at most one row; try-with-resources closes the
        // cursor.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM params WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void setParamValue(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // CONFLICT_REPLACE makes this an upsert, so setting an existing key overwrites its value.
        getWritableDatabase().insertWithOnConflict("params", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored info of the signed-in user (param "userId"), or null. */
    public UserInfo getUserInfo() {
        // setUserInfo does not write this param, so it must be set separately or this returns
        // null.
        String userId = getParamValue("userId");
        if (userId == null) return null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM user_info WHERE user_id = ?", new String[]{userId})) {
            // A JSON or reflection failure is logged and returned as null, the same result as a
            // missing row.
            return c.moveToFirst() ? fromJson(new JSONObject(c.getString(0)), UserInfo.class) : null;
        } catch (Exception e) {
            Log.e("INOREADER", "getUserInfo: " + e);
            return null;
        }
    }

    public void setUserInfo(UserInfo info) {
        ContentValues v = new ContentValues();
        v.put("user_id", info.userId);
        v.put("data", toJson(info).toString());
        getWritableDatabase().insertWithOnConflict("user_info", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** An object's public fields as JSON: values, strings, JSON arrays and lists of such objects. */
    static JSONObject toJson(Object o) {
        JSONObject json = new JSONObject();
        try {
            // getFields gives the public fields, inherited ones included; static ones are skipped
            // just below.
            for (Field f : o.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value = f.get(o);
                // String items are put in as they are, and every other item is converted
                // recursively as an object.
                if (value instanceof List) {
                    JSONArray a = new JSONArray();
                    for (Object item : (List<?>) value) a.put(item instanceof String ? item : toJson(item));
                    value = a;
                } else if (value != null && !(value instanceof String || value instanceof Number
                        || value instanceof Boolean || value instanceof JSONArray)) {
                    value = toJson(value);
                }
                // Strings, numbers, booleans, JSON arrays and null go in directly, and any other
                // object becomes a nested JSON object. Putting null removes the key, which
                // fromJson then skips.
                json.put(f.getName(), value);
            }
        } catch (Exception e) {
            // A failure is logged and the JSON built up to that field is returned.
            Log.e("INOREADER", "toJson: " + e);
        }
        return json;
    }

    static <T> T fromJson(JSONObject json, Class<T> type) throws Exception {
        // Needs a public no-argument constructor. Fields that are final or static, or whose key is
        // absent or null, keep the values the constructor gave them.
        T o = type.newInstance();
        for (Field f : type.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || json.isNull(f.getName())) continue;
            Object value = json.get(f.getName());
            Class<?> t = f.getType();
            if (List.class.isAssignableFrom(t)) {
                // The item class comes from the field's generic declaration, so List<InoCategory>
                // yields InoCategory; items are read as plain strings only when that class is
                // String.
                Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                // A field whose type can hold a Vector, such as Vector or List, gets a Vector; a
                // field declared as ArrayList gets an ArrayList.
                List<Object> list = t.isAssignableFrom(Vector.class) ? new Vector<Object>() : new ArrayList<Object>();
                JSONArray a = (JSONArray) value;
                for (int i = 0; i < a.length(); i++) list.add(item == String.class ? a.getString(i) : fromJson(a.getJSONObject(i), item));
                value = list;
            } else if (t == long.class || t == Long.class) {
                // A parsed number can be boxed as a different type than the field's, so long,
                // Long, int and double fields are read with the matching getter.
                value = json.getLong(f.getName());
            } else if (t == int.class) {
                value = json.getInt(f.getName());
            } else if (t == double.class) {
                value = json.getDouble(f.getName());
            } else if (value instanceof JSONObject && t != JSONObject.class) {
                // A nested object is rebuilt as the field's type unless the field itself is a
                // JSONObject.
                value = fromJson((JSONObject) value, t);
            }
            f.set(o, value);
        }
        return o;
    }

    public boolean articleExists(Long id) {
        // SELECT 1 only tests presence; a null id becomes the text "null" and matches no row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM articles WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst();
        }
    }

    /** A stream id without its user part: "user/1001/label/x" and "user/-/label/x" are "label/x". */
    private static String stream(String id) {
        // If there is no slash after "user/", indexOf returns -1, so substring(0) keeps the whole
        // id.
        return id.startsWith("user/") ? id.substring(id.indexOf('/', 5) + 1) : id;
    }

    /** Keeps articles, each filed under its feed and its labels. */
    public void replaceintoArticles(Vector<InoFeedArticle> articles) {
        // With no extra stream, each article is filed only under its origin and its categories.
        addArticlesToStream(articles, null);
    }

    /** Keeps articles and files them under a stream too (a folder or state kept offline). */
    public void addArticlesToStream(List<InoFeedArticle> articles, String streamId) {
        SQLiteDatabase db = getWritableDatabase();
        // The whole batch is one transaction: if anything throws, endTransaction runs without
        // setTransactionSuccessful and none of the rows are kept.
        db.beginTransaction();
        try {
            for (InoFeedArticle a : articles) {
                ContentValues v = new ContentValues();
                v.put("id", a.id);
                v.put("time", a.timestampUsec);
                v.put("title", a.title);
                v.put("data", toJson(a).toString());
                // A changed article is rewritten in place. Its existing stream links stay and any
                // new ones are added beside them.
                db.insertWithOnConflict("articles", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                List<String> streams = new ArrayList<String>();
                streams.add(a.origin_id);
                if (streamId != null) streams.add(streamId);
                for (InoCategory c : a.inoCategories) streams.add(c.id);
                for (String id : streams) {
                    ContentValues link = new ContentValues();
                    link.put("article_id", a.id);
                    // Storing the user-neutral form lets either spelling of a stream id match the
                    // same rows.
                    link.put("stream_id", stream(id));
                    // CONFLICT_IGNORE skips links that already exist.
                    db.insertWithOnConflict("article_streams", null, link, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Kept articles of a stream (all for "state/com.google/root"), newest first, whose title holds
     * searchTerm; a page starts after lastArtTime / lastArtId when given, else at offset. Offset -1
     * asks for the articles newer than lastArtTime (the list's head) instead.
     */
    public List<InoFeedArticle> getArticlesWithParentId(String streamId, int limit, int offset, String searchTerm,
                                                        long lastArtTime, long lastArtId) {
        // The root stream stands for every kept article, so the first placeholder switches the
        // stream test off.
        boolean all = streamId.endsWith("state/com.google/root");
        String term = searchTerm == null ? "" : searchTerm;
        // Each optional filter is written as "(? = off value OR condition)", so one SQL text
        // serves every case: an empty term turns the search off, and a lastArtTime of 0 turns the
        // time cursor off.
        String sql = "SELECT data FROM articles a WHERE (? = '1' OR EXISTS (SELECT 1 FROM article_streams s"
                + " WHERE s.article_id = a.id AND s.stream_id = ?)) AND (? = '' OR a.title LIKE ?)"
                + " AND (? = '0' OR " + (offset < 0 ? "a.time > ?" : "a.time < ? OR (a.time = ? AND a.id < ?)")
                + ") ORDER BY a.time DESC, a.id DESC LIMIT ? OFFSET ?";
        String time = String.valueOf(lastArtTime);
        // Placeholders in order: the all flag, the stream, the term twice (once for the off test,
        // once for the LIKE pattern), then lastArtTime twice (once for the off test, once for the
        // first time comparison).
        List<String> args = new ArrayList<String>(List.of(all ? "1" : "0", stream(streamId), term, "%" + term + "%", time, time));
        // Only the page-after form has the tie-break on equal times, which needs the time a third
        // time plus the id. With offset -1 both are left out, so the counts still match.
        if (offset >= 0) args.addAll(List.of(time, String.valueOf(lastArtId)));
        // OFFSET applies only when there is no cursor: offset 40 with lastArtTime 0 skips 40 rows.
        // Any cursor makes it 0, because the WHERE clause already starts after the last article.
        // Offset -1 without a cursor also becomes 0.
        args.addAll(List.of(String.valueOf(limit), String.valueOf(lastArtTime == 0 ? Math.max(offset, 0) : 0)));
        List<InoFeedArticle> articles = new ArrayList<InoFeedArticle>();
        // A row that fails to parse ends the read, but the articles gathered before it are still
        // returned.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) articles.add(fromJson(new JSONObject(c.getString(0)), InoFeedArticle.class));
        } catch (Exception e) {
            Log.e("INOREADER", "getArticlesWithParentId: " + e);
        }
        return articles;
    }

    public InoFeedArticle getArticle(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM articles WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? fromJson(new JSONObject(c.getString(0)), InoFeedArticle.class) : null;
        } catch (Exception e) {
            Log.e("INOREADER", "getArticle: " + e);
            return null;
        }
    }

    /** Keeps the subscription tree (folders, tags and feeds) as the server sent it. */
    public void replaceItems(Vector<InoTagSubscription> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The tree is replaced whole: the old rows are cleared and the new ones inserted in
            // one transaction, so an exception part way leaves the previous tree.
            db.delete("items", null, null);
            for (InoTagSubscription item : items) {
                ContentValues v = new ContentValues();
                v.put("id", item.id);
                v.put("type", item.type);
                v.put("title", item.title);
                v.put("data", toJson(item).toString());
                // insert reports a failure with -1 instead of throwing, so for a duplicate id in
                // the list the first row stays.
                db.insert("items", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void renameFolder(String oldName, String newName) {
        SQLiteDatabase db = getWritableDatabase();
        // Every folder with that title is renamed, in both the title column and the title inside
        // the JSON, so reads by column and reads through data agree.
        try (Cursor c = db.rawQuery("SELECT id, data FROM items WHERE type = 'folder' AND title = ?", new String[]{oldName})) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                v.put("title", newName);
                // put returns the same JSONObject, which lets the edit chain straight into
                // toString.
                v.put("data", new JSONObject(c.getString(1)).put("title", newName).toString());
                db.update("items", v, "id = ?", new String[]{c.getString(0)});
            }
        } catch (Exception e) {
            Log.e("INOREADER", "renameFolder: " + e);
        }
    }

    public void deleteFolder(String name) {
        // Removes only rows typed folder whose title matches exactly.
        getWritableDatabase().delete("items", "type = 'folder' AND title = ?", new String[]{name});
    }

    public void addOfflineItem(InoOfflineItem item) {
        ContentValues v = new ContentValues();
        v.put("id", item.id);
        v.put("data", toJson(item).toString());
        // Upsert by id: adding an item that is already kept replaces its stored JSON.
        getWritableDatabase().insertWithOnConflict("offline_items", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<InoOfflineItem> getOfflineItems() {
        List<InoOfflineItem> items = new ArrayList<InoOfflineItem>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM offline_items", null)) {
            while (c.moveToNext()) items.add(fromJson(new JSONObject(c.getString(0)), InoOfflineItem.class));
        } catch (Exception e) {
            Log.e("INOREADER", "getOfflineItems: " + e);
        }
        return items;
    }

    public long getArticlesCount() {
        // Counts the rows without loading them.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "articles");
    }

    /** Drops the articles kept from before a time (ms). */
    public void deleteOlderArticles(long millis) {
        // The time column holds timestampUsec, so the millisecond cutoff is scaled by 1000; for
        // example 5000 ms becomes 5000000.
        String usec = String.valueOf(millis * 1000);
        // Links are deleted first, while the subquery can still find the old article ids; deleting
        // the articles first would leave their links behind.
        getWritableDatabase().execSQL("DELETE FROM article_streams WHERE article_id IN (SELECT id FROM articles WHERE time < ?)", new Object[]{usec});
        getWritableDatabase().delete("articles", "time < ?", new String[]{usec});
    }

    /** The subscription tree as last kept. */
    public List<InoTagSubscription> getAllItems() {
        List<InoTagSubscription> items = new ArrayList<InoTagSubscription>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM items", null)) {
            while (c.moveToNext()) items.add(fromJson(new JSONObject(c.getString(0)), InoTagSubscription.class));
        } catch (Exception e) {
            Log.e("INOREADER", "getAllItems: " + e);
        }
        return items;
    }
}
