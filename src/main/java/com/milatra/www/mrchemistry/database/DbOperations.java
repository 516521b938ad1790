/*
 * Static wrappers over the shared DatabaseHelper that run SELECT, INSERT, UPDATE, DELETE and DROP
 * on a named table. Each call fetches the singleton and its readable or writable database anew, so
 * the class holds no state. Query methods pass null for the parts they leave out (all columns, no
 * filter, no grouping, default order). They return an open Cursor that the caller must close.
 * Write methods discard the row id or row count that SQLite returns.
 */
package com.milatra.www.mrchemistry.database;

import android.content.ContentValues;
import android.database.Cursor;

public class DbOperations {

    ///////////
    // queries
    ///////////

    // get all records
    // SELECT * FROM table
    public static Cursor queryAll(String table) {
        // Null columns selects every column; the Cursor stays open until the caller closes it, as
        // findSkuByType does in its finally block.
        return DatabaseHelper.getInstance().getReadableDatabase()
                .query(table,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
    }

    // get all records in order
    public static Cursor queryOrdered(String table, String orderCriteria) {
        // orderCriteria is ORDER BY text without the keyword, such as "_id DESC"; null keeps
        // SQLite's default order.
        return DatabaseHelper.getInstance().getReadableDatabase()
                .query(table,
                        null,
                        null,
                        null,
                        null,
                        null,
                        orderCriteria);
    }

    // get limited records
    // SELECT * FROM table WHERE clause = whateverPasses
    public static Cursor queryWhere(String table, String whereClause, String[] whereValues) {
        // whereValues fill the ? placeholders in order and bind as strings, so "cid=?" with {"7"}
        // matches rows whose cid is "7".
        return DatabaseHelper.getInstance().getReadableDatabase()
                .query(table,
                        null,
                        whereClause,
                        whereValues,
                        null,
                        null,
                        null);
    }

    // get only cetain columns
    // SELECT column1, column3 FROM table
    public static Cursor queryColumns(String table, String[] columns) {
        return DatabaseHelper.getInstance().getReadableDatabase()
                .query(table,
                        columns,
                        null,
                        null,
                        null,
                        null,
                        null);
    }

    // get only certain columnms ordered
    public static Cursor queryColumnsOrdered(String table, String[] columns, String orderCriteria) {
        return DatabaseHelper.getInstance().getReadableDatabase()
                .query(table,
                        columns,
                        null,
                        null,
                        null,
                        null,
                        orderCriteria);
    }

    // get certain columns for limited records
    // SELECT column1, column3 FROM table WHERE clause = whateverPasses
    public static Cursor queryColumnsWhere(String table, String[] columns, String whereClause, String[] whereValues) {
        return DatabaseHelper.getInstance().getReadableDatabase()
                .query(table,
                        columns,
                        whereClause,
                        whereValues,
                        null,
                        null,
                        null);
    }

    ///////////////////
    // database changes
    ///////////////////

    public static void recreateTables() {
        // Calls onCreate directly, so tables removed by dropTable come back empty while tables
        // that still exist are left as they are.
        DatabaseHelper tempDb = DatabaseHelper.getInstance();
        tempDb.onCreate(tempDb.getWritableDatabase());
    }

    // add a new record
    public static void insertRow(String table, ContentValues values) {
        // A null nullColumnHack means an empty ContentValues inserts no row; SQLite's returned row
        // id, -1 on failure, is dropped.
        DatabaseHelper.getInstance().getWritableDatabase()
                .insert(table,
                        null,
                        values);
    }

    // update existing records
    public static void updateRows(String table, ContentValues values, String whereClause, String[] whereValues) {
        // A null whereClause updates every row in the table.
        DatabaseHelper.getInstance().getWritableDatabase()
                .update(table,
                        values,
                        whereClause,
                        whereValues);
    }

    public static void closeDatabase() {
        // Closes the shared helper's database; a later getReadableDatabase or getWritableDatabase
        // call opens it again.
        DatabaseHelper.getInstance().close();
    }

    // drop table
    public static void dropTable(String table) {
        // The table name is concatenated into the SQL because it cannot be bound as an argument,
        // so it must be a plain table name.
        DatabaseHelper.getInstance().getWritableDatabase()
                .execSQL("DROP TABLE IF EXISTS " + table);
    }

    public static void deleteRows(String table, String whereClause, String[] whereValues) {
        // A null whereClause deletes every row; CardSyncManager passes "cid=?" to clear the links
        // of one card.
        DatabaseHelper.getInstance().getWritableDatabase()
                .delete(table,
                        whereClause,
                        whereValues);
    }
}
