package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

/**
 * The app's SQLite database: the signed-in user and the purchases synced from the server.
 */
public class DbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, "newstand.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (user_id TEXT, email TEXT, store_id TEXT)");
        db.execSQL("CREATE TABLE purchase (magazine_id TEXT, type TEXT, item_id TEXT, title TEXT, PRIMARY KEY (magazine_id, type, item_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public DbHelper open() {
        db = getWritableDatabase();
        return this;
    }

    /**
     * The user row, or a guest with empty values when nobody is signed in.
     */
    public UserDetails getUserDetails() {
        try (Cursor cursor = db.query("user", new String[]{"user_id", "email", "store_id"}, null, null, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                return new UserDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
        }
        return new UserDetails("", "", "");
    }

    /**
     * Stores one purchase fetched from the server, replacing an earlier copy of it.
     */
    public void savePurchase(String magazineId, String type, String itemId, String title) {
        ContentValues values = new ContentValues();
        values.put("magazine_id", magazineId);
        values.put("type", type);
        values.put("item_id", itemId);
        values.put("title", title);
        db.insertWithOnConflict("purchase", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
