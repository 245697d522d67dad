// Stand-in for ActiveAndroid's query.Delete (library not served): starts a delete of Model rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
