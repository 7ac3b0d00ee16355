/*
 * Creates the two tables that PhotoDBManager reads and writes, the first time the database file is
 * opened.
 */
package com.zallador.xuebacamera.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhotoDBOpenHelper extends SQLiteOpenHelper {
    public PhotoDBOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Photo rows link to subjects by the subject text, not by _id, so the two tables must be kept
     * in step by name.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table photodetail(_id integer primary key autoincrement,subject varchar(20),time varchar(20),note varchar(100),tag varchar(100))");
        db.execSQL("create table subjects(_id integer primary key autoincrement,subject varchar(20))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
