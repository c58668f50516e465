package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/** Stands in for ActiveAndroid's Select: reads a model's first row. */
public class Select {
    private Class<? extends Model> type;

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    /** The first row as a model, or null when the table has none. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        // Unlike ActiveAndroid, which creates tables when the database opens, getTableName here
        // creates the table on first use, without an Id column.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT * FROM " + ActiveAndroid.getTableName(type) + " LIMIT 1", null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Model model = type.newInstance();
            for (Field field : ActiveAndroid.getColumnFields(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                field.set(model, field.getType() == String.class ? cursor.getString(index) : cursor.getInt(index));
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }
}
