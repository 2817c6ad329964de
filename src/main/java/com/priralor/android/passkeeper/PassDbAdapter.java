/*
 * Keeps the password entries in one SQLite table, "passwords", inside passkeeper.db. open() must
 * come before any other call, since it creates the helper and the writable database every query
 * uses; close() releases them. Titles are stored plain, blank ones replaced. The other four fields
 * are stored as the strings callers pass, which PassEdit passes encrypted. Reads return Cursors
 * over COLUMNS, so index 0 is _id, 1 is title and 5 is notes.
 */
package com.priralor.android.passkeeper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PassDbAdapter {

    private static final String DATABASE_NAME = "passkeeper.db";
    private static final String TABLE = "passwords";
    // the callers read the columns by these positions
    private static final String[] COLUMNS = {"_id", "title", "username", "password", "url", "notes"};

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Schema version 1; SQLiteOpenHelper runs onCreate only when the database does not exist yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table passwords (_id integer primary key autoincrement, "
                    + "title text not null, username text, password text, url text, notes text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public PassDbAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Returns this so a caller can write new PassDbAdapter(ctx).open() in one expression, as the
     * tests do.
     */
    public PassDbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Must follow open(), since mDbHelper is null until then.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Builds the row shared by insert and update. title must not be null, because trim() is called
     * on it; null values for the other fields are stored as SQL NULL.
     */
    private ContentValues values(String title, String username, String password, String url, String notes) {
        ContentValues values = new ContentValues();
        // a blank title is kept as " " + title_unknown, which the screens show as title_unknown
        if (title.trim().length() == 0)
            title = " " + mCtx.getString(R.string.title_unknown);
        values.put("title", title);
        values.put("username", username);
        values.put("password", password);
        values.put("url", url);
        values.put("notes", notes);
        return values;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long createPassword(String title, String username, String password, String url, String notes) {
        return mDb.insert(TABLE, null, values(title, username, password, url, notes));
    }

    /**
     * True only when a row with that _id was changed; an unknown id gives false.
     */
    public boolean updatePassword(long rowId, String title, String username, String password, String url, String notes) {
        return mDb.update(TABLE, values(title, username, password, url, notes),
                "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public boolean deletePassword(long rowId) {
        return mDb.delete(TABLE, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    /**
     * Deletes every row, since there is no where clause; with autoincrement, SQLite does not hand
     * out the old ids again.
     */
    public void purgeDataBase() {
        mDb.delete(TABLE, null, null);
    }

    /**
     * The cursor is moved to its first row so callers can read columns at once. For an unknown id
     * it is empty and getCount() is 0, which PassEdit checks.
     */
    public Cursor fetchPassword(long rowId) {
        Cursor cursor = mDb.query(TABLE, COLUMNS, "_id = ?", new String[] {String.valueOf(rowId)},
                null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * A null filter lists all rows; otherwise SQLite LIKE '%filter%' matches, ignoring ASCII case,
     * so "mai" finds "Mail", and % or _ typed in the filter act as wildcards. Rows come ordered by
     * title without regard to case, so "Alpha" and "apple" sort together ahead of "beta".
     */
    public Cursor fetchAllPasswords(String filter) {
        String selection = null;
        String[] args = null;
        if (filter != null) {
            selection = "title like ?";
            args = new String[] {"%" + filter + "%"};
        }
        return mDb.query(TABLE, COLUMNS, selection, args, null, null, "title collate nocase");
    }
}
