// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for DBFlow (the ORM is not served): marks a database class. */
@Retention(RetentionPolicy.CLASS)
public @interface Database {
    String name();

    int version();
}
