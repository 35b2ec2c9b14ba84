/*
 * Backs getItem, setItem, removeItem and clear with one key/value table, which the
 * SQLiteOpenHelper creates the first time the database file is opened. Each call asks the helper
 * for a database, reusing its open connection, and destroy closes it. Values sit in the file, not
 * in the plugin, so they survive the activity.
 */
package com.telsaro.base.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

// The game's localStorage, kept in the app's SQLite database.
public class LocalStoragePlugin extends AndroidWebViewPlugin {
    private static final String TABLE = "data";

    private final SQLiteOpenHelper helper;

    public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        helper = new SQLiteOpenHelper(activity, "localStorage.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @JavascriptInterface
    public String getItem(String key) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"value"}, "key = ?", new String[] {key}, null, null, null);
        try {
            // A key with no row gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE on the primary key turns a repeated key into an overwrite: setting b to
        // 2 then 3 leaves one row holding 3.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        helper.getWritableDatabase().delete(TABLE, "key = ?", new String[] {key});
    }

    @JavascriptInterface
    public void clear() {
        // A null where clause removes every row but keeps the table.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    public void destroy() {
        helper.close();
    }
}
