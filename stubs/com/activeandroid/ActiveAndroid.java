package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ActiveAndroid, which Maven Central does not serve: the members this app calls, on
 * Android's own SQLite. Each model's table is made from its annotations when first used.
 */
public final class ActiveAndroid {
    private static SQLiteDatabase database;

    public static void initialize(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /** The model's table name, the table being created first when it does not exist yet. */
    public static String getTableName(Class<? extends Model> type) {
        String table = type.getAnnotation(Table.class).name();
        StringBuilder columns = new StringBuilder();
        for (Field field : getColumnFields(type)) {
            columns.append(columns.length() == 0 ? "" : ", ").append(field.getAnnotation(Column.class).name())
                    .append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
        return table;
    }

    /** The model's fields that carry a column, made accessible. */
    public static List<Field> getColumnFields(Class<? extends Model> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (field.getAnnotation(Column.class) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
