/*
 * getDeclaredField sees only fields declared on clazz itself, not inherited ones, and any
 * reflection failure becomes an IllegalArgumentException naming class and field. getIntFieldValue
 * unboxes, so a null value throws NullPointerException.
 */
package com.baidu.music.pluginapp.utils;

import java.lang.reflect.Field;

/**
 * Reads declared, non-public fields by reflection.
 */
public class InvokeUtils {

    public static int getIntFieldValue(Class<?> clazz, Object object, String fieldName) {
        return (Integer) getObjectFieldValue(clazz, object, fieldName);
    }

    public static Object getObjectFieldValue(Class<?> clazz, Object object, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + clazz.getName() + "." + fieldName, e);
        }
    }
}
