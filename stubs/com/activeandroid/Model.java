package com.activeandroid;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Stands in for ActiveAndroid's Model: a row whose annotated fields are its columns. */
public abstract class Model {

    /** Stores this model as a new row, its values bound as parameters. */
    public void save() {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        try {
            for (Field field : ActiveAndroid.getColumnFields(getClass())) {
                names.append(values.isEmpty() ? "" : ", ").append(field.getAnnotation(Column.class).name());
                marks.append(values.isEmpty() ? "?" : ", ?");
                values.add(field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ActiveAndroid.getDatabase().execSQL("INSERT INTO " + ActiveAndroid.getTableName(getClass())
                + " (" + names + ") VALUES (" + marks + ")", values.toArray());
    }
}
