package com.activeandroid.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for ActiveAndroid's annotation: the column that a model's field is stored in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
