// Stand-in for ActiveAndroid's Cache (library not served): the open SQLiteDatabase and the table
// mapping of each Model class, read from its @Table and @Column annotations.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class Cache {

    static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase database;
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();

    private Cache() {
    }

    /**
     * In this stub a repeat call closes and reopens the database, whereas ActiveAndroid's Cache
     * ignores initialize once it is already initialized.
     */
    static synchronized void initialize(Context context, Class<? extends Model>[] models) {
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        for (Class<? extends Model> model : models) {
            database.execSQL(getTableInfo(model).createSql());
        }
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return database;
    }

    public static String getTableName(Class<?> type) {
        return getTableInfo(type).name;
    }

    static synchronized TableInfo getTableInfo(Class<?> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }
}
