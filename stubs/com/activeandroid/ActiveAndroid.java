// Stand-in for ActiveAndroid (library not served): opens the app's database and creates the tables
// of the given Model classes when they are missing.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * ActiveAndroid finds its model classes from the app's configuration or by scanning; this stub
     * creates tables only for the classes passed in.
     */
    @SafeVarargs
    public static void initialize(Context context, Class<? extends Model>... models) {
        Cache.initialize(context, models);
    }
}
