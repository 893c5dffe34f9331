/*
 * Small stand-in for xUtils 2's ViewUtils, written for this project.
 * It has only the member the app calls: inject(Activity), which fills the activity's
 * @ViewInject fields with findViewById by reflection.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Sets every field marked with @ViewInject in the activity's class, and in its superclasses up
     * to (not including) Activity and the framework classes, to activity.findViewById(value).
     * Call it after setContentView. A field whose type does not fit the found view is an error in
     * the caller and is reported with an IllegalStateException.
     */
    public static void inject(Activity activity) {
        Class<?> cls = activity.getClass();
        while (cls != null && cls != Activity.class && !isFrameworkClass(cls)) {
            for (Field field : cls.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                View view = activity.findViewById(inject.value());
                try {
                    field.setAccessible(true);
                    field.set(activity, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot set field " + cls.getName() + "."
                            + field.getName(), e);
                } catch (IllegalArgumentException e) {
                    String found = view == null ? "null" : view.getClass().getName();
                    throw new IllegalStateException("Field " + cls.getName() + "." + field.getName()
                            + " cannot hold " + found, e);
                }
            }
            cls = cls.getSuperclass();
        }
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }
}
