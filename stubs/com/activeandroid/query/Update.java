package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stands in for ActiveAndroid's Update: UPDATE table SET ... WHERE ..., with the values as parameters. */
public class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where;
    private final List<Object> arguments = new ArrayList<Object>();

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String set, Object... args) {
        this.set = set;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = where;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        // As in Select, getTableName creates a missing table here, which ActiveAndroid does when
        // its database opens.
        ActiveAndroid.getDatabase().execSQL("UPDATE " + ActiveAndroid.getTableName(type) + " SET " + set + " WHERE " + where,
                arguments.toArray());
    }
}
