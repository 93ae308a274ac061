// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for DBFlow (the ORM is not served): marks the primary key field. */
@Retention(RetentionPolicy.CLASS)
public @interface PrimaryKey {
    boolean autoincrement() default false;
}
