/*
 * Opens the memo SQLite database by the fixed name and version in MemoNoteTable and names its two
 * tables for MemoContract and MemoProvider. onCreate only logs and onUpgrade is empty, so this
 * helper creates and migrates no tables; they must already exist for MemoProvider's queries to
 * succeed.
 */
package org.priroto.snowflake.notes.data.memo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MemoDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public MemoDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public MemoDatabaseHelper(Context context) {
        this(context, MemoNoteTable.DATABASE_NAME, null, MemoNoteTable.DATABASE_VERSION);
        // Only this constructor stores the context; the four-argument constructor leaves the field
        // null.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("mmm", "MemoDatabaseHelper onCreate is calling");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    interface MemoNoteTable {
        String DATABASE_NAME = "coolmemo.db";
        String TABLE_NAME = "note";

        int DATABASE_VERSION = 5;
    }

    interface MultimediaInfoTable {
        String TABLE_NAME = "mutimedia_info";
    }
}
