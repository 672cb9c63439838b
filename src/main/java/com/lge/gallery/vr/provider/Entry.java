/*
 * Base type for database row objects: runtime annotations tie a class to its table name and each
 * field to a column name with options, so they can be read by reflection, and every row carries an
 * _id column.
 */
package com.lge.gallery.vr.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

abstract public class Entry {
    static final String[] ID_PROJECTION = { Columns.ID };

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        String value();
        String extraSql() default "";
        boolean doNotMerge() default false;
        boolean fullText() default false;
        boolean indexed() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        String value();
    }

    public interface Columns {
        public static final String ID = "_id";
    }

    @Column(Columns.ID)
    public long id = 0;

    /**
     * FileEntry overrides this and calls it first before resetting its own fields.
     */
    public void clear() {
        id = 0;
    }
}
