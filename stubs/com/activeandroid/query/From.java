// Stand-in for ActiveAndroid's query.From (library not served): the rows of one Model table with an
// optional where clause (values bound as parameters, booleans as 1/0), order and limit.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] args;
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            this.args[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = Cache.openDatabase();
        String table = Cache.getTableName(type);
        List<T> rows = new ArrayList<>();
        if (delete) {
            db.delete(table, where, args);
            return rows;
        }
        Cursor cursor = db.query(table, null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                // This stub builds a new object for every row, whereas ActiveAndroid hands back
                // its cached instance for a row it has already loaded.
                Model row = type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
