package com.activeandroid.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for ActiveAndroid's annotation: the table that a model is stored in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
