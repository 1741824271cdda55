/*
 * Null-safe unboxing helpers that return a default for null wrappers, plus checks for boolean
 * truth and for primitive wrapper values.
 */
package com.github.melrevia.util;

import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;

public final class PrimitiveUtils {

    private PrimitiveUtils() {
    }

    public static int getValue(Integer property, int defaultValue) {
        return Objects.nonNull(property) ? property : defaultValue;
    }

    public static long getValue(Long property, long defaultValue) {
        return Objects.nonNull(property) ? property : defaultValue;
    }

    public static double getValue(Double property, double defaultValue) {
        return Objects.nonNull(property) ? property : defaultValue;
    }

    public static boolean getValue(Boolean property, boolean defaultValue) {
        return Objects.nonNull(property) ? property : defaultValue;
    }

    public static short getValue(Short property, short defaultValue) {
        return Objects.nonNull(property) ? property : defaultValue;
    }

    public static boolean isTrue(String value) {
        // Boolean.valueOf matches "true" ignoring case, so "TRUE" is true while null, "yes" or "1"
        // are false.
        return Boolean.TRUE.equals(Boolean.valueOf(value));
    }

    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    public static boolean isPrimitive(Object object) {
        if (Objects.isNull(object)) {
            return false;
        }

        // A boxed value such as an Integer counts, since an Object argument is never itself of a
        // primitive type.
        return ClassUtils.isPrimitiveOrWrapper(object.getClass());
    }
}
