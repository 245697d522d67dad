// Part of the ActiveAndroid stand-in (library not served): one Model class's table name and its
// columns (the @Column fields of the class and its superclasses), plus the row id column "Id".
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

final class TableInfo {

    static final String ID = "Id";

    final String name;
    final Map<String, Field> columns = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
            }
        }
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            Class<?> type = column.getValue().getType();
            boolean integer = type == int.class || type == Integer.class || type == long.class
                    || type == Long.class || type == boolean.class || type == Boolean.class;
            // In this stub only int, long and boolean columns are INTEGER and all others are TEXT,
            // whereas ActiveAndroid also maps float and double to REAL.
            sql.append(", \"").append(column.getKey()).append(integer ? "\" INTEGER" : "\" TEXT");
        }
        return sql.append(')').toString();
    }
}
