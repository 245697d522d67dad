// Stand-in for ActiveAndroid's Model (library not served): a row of the table named by the
// subclass's @Table; save() inserts or replaces it by its id, delete() removes it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class Model {

    private Long mId;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Long save() {
        TableInfo table = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        if (mId != null) {
            values.put(TableInfo.ID, mId);
        }
        try {
            for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                Object value = column.getValue().get(this);
                if (value == null) {
                    values.putNull(column.getKey());
                } else if (value instanceof Boolean) {
                    values.put(column.getKey(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // In this stub every Number, floats and doubles included, is stored as its
                    // long value, unlike ActiveAndroid, which stores float and double as REAL.
                    values.put(column.getKey(), ((Number) value).longValue());
                } else {
                    values.put(column.getKey(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // This stub always inserts with conflict replace, while ActiveAndroid inserts when the id
        // is null and otherwise updates the row with that id.
        mId = Cache.openDatabase().insertWithOnConflict(table.name, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return mId;
    }

    public void delete() {
        Cache.openDatabase().delete(Cache.getTableInfo(getClass()).name, TableInfo.ID + "=?",
                new String[]{String.valueOf(mId)});
    }

    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
        try {
            for (Map.Entry<String, Field> column : Cache.getTableInfo(getClass()).columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                Field field = column.getValue();
                Class<?> type = field.getType();
                if (index < 0 || cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else {
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
