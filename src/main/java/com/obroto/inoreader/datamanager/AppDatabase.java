package com.obroto.inoreader.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * The app's SQLite store: named params, the signed-in user's info and the articles kept offline.
 * A version change (Constants.DB_VERSION) drops and rebuilds the tables.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "inoreader.db";

    public AppDatabase(Context context) {
        super(context, DB_NAME, null, Constants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE user_info (user_id TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE articles (id INTEGER PRIMARY KEY, parent_id TEXT, published INTEGER, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS params");
        db.execSQL("DROP TABLE IF EXISTS user_info");
        db.execSQL("DROP TABLE IF EXISTS articles");
        onCreate(db);
    }

    /** The value stored under key, or null when there is none. */
    public String getParamValue(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM params WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void setParamValue(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        getWritableDatabase().insertWithOnConflict("params", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored info of the signed-in user (param "userId"), or null. */
    public UserInfo getUserInfo() {
        String userId = getParamValue("userId");
        if (userId == null) return null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM user_info WHERE user_id = ?", new String[]{userId})) {
            if (!c.moveToFirst()) return null;
            UserInfo info = new UserInfo();
            JSONObject o = new JSONObject(c.getString(0));
            for (Field f : UserInfo.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !o.has(f.getName())) continue;
                Object value = o.get(f.getName());
                if (f.getType() == Vector.class) {
                    Vector<Object> list = new Vector<Object>();
                    JSONArray a = (JSONArray) value;
                    for (int i = 0; i < a.length(); i++) list.add(a.get(i));
                    value = list;
                }
                f.set(info, value);
            }
            return info;
        } catch (Exception e) {
            Log.e("INOREADER", "getUserInfo: " + e);
            return null;
        }
    }

    /** Stores the user's info; the lists keep only their plain values. */
    public void setUserInfo(UserInfo info) {
        JSONObject o = new JSONObject();
        try {
            for (Field f : UserInfo.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value = f.get(info);
                if (value instanceof Vector) {
                    JSONArray a = new JSONArray();
                    for (Object item : (Vector<?>) value) if (item instanceof String) a.put(item);
                    value = a;
                }
                o.put(f.getName(), value);
            }
        } catch (Exception e) {
            Log.e("INOREADER", "setUserInfo: " + e);
            return;
        }
        ContentValues v = new ContentValues();
        v.put("user_id", info.userId);
        v.put("data", o.toString());
        getWritableDatabase().insertWithOnConflict("user_info", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean articleExists(Long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM articles WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst();
        }
    }
}
