/*
 * Query and write helpers over ActiveAndroid models. Reads build a Select on the model's table and
 * add a where clause, ordering or limit only when the matching argument is non-empty or positive,
 * so an empty condition reads every row. Batch saves and deletes run all their per-model calls in
 * one database transaction, which commits only if the whole loop finishes. Saves go through
 * saveUnique, which reuses the id of an existing row matched by a selection, so saving that model
 * updates the row instead of adding another.
 */
package com.nortator.base.util;

import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

public final class DbUtils {
    public static <T extends Model> T findFirst(Class<T> clazz, String condition,
                                                Object[] params) {
        From query = new Select().from(clazz);
        // With an empty condition this returns whatever row executeSingle yields first from the
        // whole table.
        if(!TextUtils.isEmpty(condition)){
            query.where(condition, params);
        }
        return query.executeSingle();
    }

    public static <T extends Model> List<T> findAll(Class<T> clazz) {
       return new Select().from(clazz).execute();
    }

    public static <T extends Model> List<T> findAllOrdered(Class<T> clazz, String orderBy) {
        From query = new Select().from(clazz);
        if(!TextUtils.isEmpty(orderBy)) {
            query.orderBy(orderBy);
        }

        return query.execute();
    }

    /**
     * The only finder taking varargs; the others take an explicit Object array.
     */
    public static <T extends Model> List<T> findAllWhere(Class<T> clazz, String condition, Object... params) {
        From query = new Select().from(clazz);
        if(!TextUtils.isEmpty(condition)){
            query.where(condition, params);
        }
        return query.execute();
    }

    public static <T extends Model> List<T> findAllWhereOrdered(Class<T> clazz, String condition, Object[] params, String orderBy) {
        From query = new Select().from(clazz);
        if(!TextUtils.isEmpty(condition)){
            query.where(condition, params);
        }
        if(!TextUtils.isEmpty(orderBy)) {
            query.orderBy(orderBy);
        }
        return query.execute();
    }

    public static <T extends Model> List<T> findAllWhereOrderedLimit(Class<T> clazz, String condition, Object[] params, String orderBy, int limit) {
        From query = new Select().from(clazz);
        if(!TextUtils.isEmpty(condition)){
            query.where(condition, params);
        }
        if(!TextUtils.isEmpty(orderBy)) {
            query.orderBy(orderBy);
        }
        // A limit of 0 or less means no limit.
        if (limit > 0) {
            query.limit(limit);
        }
        return query.execute();
    }

    public static <T extends Model> void saveAll(List<T> models) {
        // A null selection makes saveUnique skip the lookup, so each model is saved as it is.
        saveAllUnique(models, null, null);
    }

    public static <T extends Model> void saveAllUnique(List<T> models, String selection, Object[] selectionArgs) {
        // Null or empty input returns before any transaction is opened.
        if (models == null || models.isEmpty()) return;

        Cache.openDatabase().beginTransaction();
        try {
            for (T model : models) {
                saveUnique(model, selection, selectionArgs);
            }
            // Reached only if every save succeeded; if one throws, endTransaction runs without
            // this mark and the whole batch rolls back.
            Cache.openDatabase().setTransactionSuccessful();
        } finally {
            Cache.openDatabase().endTransaction();
        }
    }

    public static <T extends Model> void saveUnique(T model, String selection, Object[] selectionArgs) {
        // The lookup runs only for a model not yet saved; a model that already has an id keeps it.
        if (model.getId() == null && !TextUtils.isEmpty(selection)) {
            Model first = findFirst(model.getClass(), selection, selectionArgs);
            if (first != null) {
                // Adopting the matched row's id turns the following save into an update of that
                // row.
                model.setId(first.getId());
            }
        }

        model.save();
    }

    public static <T extends Model> void deleteAll(List<T> models) {
        if (models == null || models.isEmpty()) return;

        Cache.openDatabase().beginTransaction();
        try {
            for (T model : models) {
                // Each delete runs inside the shared transaction, so they commit together or not
                // at all.
                model.delete();
            }
            Cache.openDatabase().setTransactionSuccessful();
        } finally {
            Cache.openDatabase().endTransaction();
        }
    }

    public static <T extends Model> void deleteAllFrom(Class<T> clazz) {
        // No where clause is added, so every row of the model's table is deleted.
        new Delete().from(clazz).execute();
    }
}
