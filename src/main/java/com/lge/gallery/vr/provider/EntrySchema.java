/*
 * Reads an Entry class by reflection once, in the constructor: the table name from its annotation
 * and the annotated column fields, superclass first. That one field list fixes the projection, the
 * column order of CREATE TABLE and the fields cursorToObject fills, so a projection from
 * getProjection() always lines up with the fields.
 */
package com.lge.gallery.vr.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The table of an {@link Entry} class, read from its {@link Entry.Table} annotation and the public
 * fields marked {@link Entry.Column}. It creates and drops the table and fills an entry from a
 * cursor row. Column fields are long, int, String or double.
 */
public final class EntrySchema {
    private static final String TAG = "EntrySchema";

    private final String mTableName;
    /**
     * Order matters: it is the projection and column order.
     */
    private final ArrayList<Field> mFields = new ArrayList<Field>();
    private final String[] mProjection;

    public EntrySchema(Class<? extends Entry> clazz) {
        // The class must carry Entry.Table; without it getAnnotation returns null and this throws
        // NullPointerException.
        mTableName = clazz.getAnnotation(Entry.Table.class).value();
        addFields(clazz);
        mProjection = new String[mFields.size()];
        for (int i = 0; i < mProjection.length; i++) {
            mProjection[i] = mFields.get(i).getAnnotation(Entry.Column.class).value();
        }
    }

    /** Superclass fields first, so _id is the first column. */
    private void addFields(Class<?> clazz) {
        // The recursion climbs to the top class first, so inherited columns come before the
        // class's own.
        if (clazz.getSuperclass() != null) {
            addFields(clazz.getSuperclass());
        }
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getAnnotation(Entry.Column.class) != null) {
                mFields.add(field);
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    /** Every column, in the order that {@link #cursorToObject} reads them. */
    public String[] getProjection() {
        return mProjection;
    }

    /**
     * Creates the table with _id as the primary key, each column's extraSql appended, and an index
     * for each indexed column.
     */
    public void createTables(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(mTableName).append(" (");
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            Entry.Column column = field.getAnnotation(Entry.Column.class);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(column.value()).append(' ').append(getSqlType(field.getType()));
            // A long _id field and a String column with extraSql NOT NULL give "CREATE TABLE
            // <table> (_id INTEGER PRIMARY KEY AUTOINCREMENT, <column> TEXT NOT NULL)".
            if (Entry.Columns.ID.equals(column.value())) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
            if (column.extraSql().length() > 0) {
                sql.append(' ').append(column.extraSql());
            }
        }
        db.execSQL(sql.append(')').toString());

        for (Field field : mFields) {
            Entry.Column column = field.getAnnotation(Entry.Column.class);
            if (column.indexed()) {
                // The index is named "<table>_index_<column>".
                db.execSQL("CREATE INDEX " + mTableName + "_index_" + column.value() + " ON "
                        + mTableName + " (" + column.value() + ")");
            }
        }
    }

    /** Drops the table; its indexes go with it. */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
    }

    /**
     * long and int both map to INTEGER, as does any other non-String, non-double type.
     */
    private static String getSqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    /**
     * Fills the entry from the current row of a cursor queried with {@link #getProjection()}.
     * Columns the cursor lacks keep the entry's values.
     */
    public <T extends Entry> T cursorToObject(Cursor cursor, T object) {
        try {
            for (Field field : mFields) {
                // Columns are found by name, so a cursor with only some of them fills only those
                // fields.
                int index = cursor.getColumnIndex(field.getAnnotation(Entry.Column.class).value());
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                // Fields of a type not listed here are left unchanged.
                if (type == String.class) {
                    field.set(object, cursor.getString(index));
                } else if (type == long.class) {
                    field.setLong(object, cursor.getLong(index));
                } else if (type == int.class) {
                    field.setInt(object, cursor.getInt(index));
                } else if (type == double.class) {
                    field.setDouble(object, cursor.getDouble(index));
                }
            }
        } catch (IllegalAccessException e) {
            // A field that reflection cannot set becomes an unchecked exception.
            throw new IllegalStateException(e);
        }
        return object;
    }
}
