/*
 * Opens the app's SQLite database at version 1 and creates its eight tables, each with an
 * autoincrement _id and otherwise only TEXT columns. One shared instance is built lazily through
 * getInstance, and DbOperations routes every read and write through it.
 */
package com.milatra.www.mrchemistry.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatra.www.mrchemistry.AppContext;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "milatra";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;

    /**
     * Public, so a separate helper can still be built from any context; DbOperations only ever
     * uses getInstance.
     */
    public DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot each build a helper; it is built from
     * AppContext.getInstance() rather than from a caller's context.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(AppContext.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets recreateTables run onCreate again on an existing database: only
        // missing tables are made and existing rows are kept. Counts and flags are stored as TEXT
        // too, so they are compared as strings, such as mgshow "0".
        db.execSQL("CREATE TABLE IF NOT EXISTS main (_id INTEGER PRIMARY KEY AUTOINCREMENT, webid TEXT, aiid TEXT, count TEXT, wtitle TEXT, wtitle_tw TEXT, wtitle_ch TEXT, wtitle_jp TEXT, wtype TEXT, path_img TEXT, phpname TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS top (_id INTEGER PRIMARY KEY AUTOINCREMENT, aiid TEXT, ainame TEXT, ainame_tw TEXT, ainame_ch TEXT, ainame_jp TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS card_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, cname TEXT, cgrid TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS goods_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mg_sku TEXT, mgimg TEXT, mgtype TEXT, mgshow TEXT, is_close TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, stid TEXT, en_name TEXT, tw_name TEXT, ch_name TEXT, jp_name TEXT, xx TEXT, yy TEXT, clid TEXT, webid TEXT, is_del TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, lang TEXT, astype TEXT, asname TEXT, asurl TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS card_webid (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, webid TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS mpdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, aiid TEXT, path_img TEXT, ainame TEXT, ainame_tw TEXT, ainame_ch TEXT, ainame_jp TEXT)");
    }

    /**
     * Empty, so a change of DATABASE_VERSION alters no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
