package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Stand-in for SQLCipher's SQLiteOpenHelper. It does NOT encrypt: the password is ignored and the
 * work is handed on to android.database.sqlite.SQLiteOpenHelper, whose onCreate and onUpgrade call
 * this helper's with the stand-in SQLiteDatabase.
 */
public abstract class SQLiteOpenHelper {
    public final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens (once) and returns the database; the password is ignored.
     */
    public SQLiteDatabase getWritableDatabase(String password) {
        // Each call wraps the Android helper's open database in a new object, so two calls give
        // two distinct objects, where SQLCipher's helper returns the same one.
        return new SQLiteDatabase(helper.getWritableDatabase());
    }
}
