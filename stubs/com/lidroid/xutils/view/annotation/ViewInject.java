/*
 * Small stand-in for xUtils 2's ViewInject annotation, written for this project.
 * It holds only what the app uses: a runtime field annotation whose value() is the view id
 * that ViewUtils.inject looks up.
 */
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {

    /** The id of the view (R.id.xxx) to put into the field. */
    int value();
}
