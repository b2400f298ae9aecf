/*
 * Collects a table name and WHERE fragments with their arguments, then runs one query, update or
 * delete on the given SQLiteDatabase with them. table must be set before the final call, and the
 * builder keeps its clauses, so reusing it carries them into the next call.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the table and WHERE clause of one provider call. Each where() is ANDed onto the clauses
 * before it, and its arguments follow theirs.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty selection adds nothing, its arguments included.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each fragment is wrapped in parentheses so an OR inside it binds before the AND:
        // where("a=? OR b=?") and then where("c=?") give (a=? OR b=?) AND (c=?) with three
        // arguments in that order.
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            Collections.addAll(this.selectionArgs, selectionArgs);
        }
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        // With no where() call the selection is an empty string and the argument array is empty,
        // so SQLite treats the call as covering every row of the table.
        return selectionArgs.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int updateWithOnConflictStrategy(SQLiteDatabase db, ContentValues values, int conflictAlgorithm) {
        // conflictAlgorithm is one of SQLiteDatabase's CONFLICT_ constants; with CONFLICT_REPLACE
        // a row whose new values clash on a unique column replaces the row it clashes with.
        return db.updateWithOnConflict(table, values, getSelection(), getSelectionArgs(), conflictAlgorithm);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
