/*
 * Bean and map helpers: merge two objects' properties into one map, turn strings and string lists
 * into UTF-8 byte arrays, and render arguments as text, using JSON for anything other than
 * strings, primitives and wrappers.
 */
package com.github.melrevia.util;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

public final class ObjectUtils {

    private ObjectUtils() {}

    public static boolean isAnyNull(Object... objects) {
        return Stream.of(objects).anyMatch(Objects::isNull);
    }

    public static Map<String, Object> mergeProperties(Object first, Object second, boolean isReplace) {
        Preconditions.checkArgument(!isAnyNull(first, second));
        try {
            // A Map argument is used as it is, with an unchecked cast; any other object is read
            // through its bean getters into a new map.
            Map<String, Object> firstMap = (first instanceof Map) ? (Map<String, Object>) first : PropertyUtils.describe(first);
            Map<String, Object> secondMap = (second instanceof Map) ? (Map<String, Object>) second : PropertyUtils.describe(second);
            return mergeMaps(firstMap, secondMap, isReplace);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // Checked reflection failures are rethrown unchecked, wrapped in RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static Map<String, Object> mergeMaps(Map<String, Object> firstMap, Map<String, Object> secondMap, boolean isReplace) {
        Preconditions.checkArgument(!isAnyNull(firstMap, secondMap));
        if (isReplace) {
            // Second's entries win even when their value is null: {a:1} with {a:null} gives
            // {a:null}.
            firstMap.putAll(secondMap);
        } else {
            // Only fill in keys that are missing or null in the first map
            secondMap.forEach((k,v) -> {
                // Example: {a:1, b:null} merged with {b:2, c:3} gives {a:1, b:2, c:3}.
                if(!firstMap.containsKey(k) || Objects.isNull(firstMap.get(k))) {
                    firstMap.put(k, v);
                }
            });
        }
        // The first map is changed in place and returned, so a Map passed as first to
        // mergeProperties is itself modified.
        return firstMap;
    }

    public static byte[] toBytes(String str) {
        // Whitespace-only text such as "  " also gives an empty array rather than its encoded
        // bytes.
        return StringUtils.isBlank(str) ? new byte[0] : str.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[][] toBytesArray(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return new byte[0][];
        }

        byte[][] bytesArray = new byte[list.size()][];
        // Elements keep their list order, and toArray fills the pre-sized array in place.
        list.stream()
                .map(ObjectUtils::toBytes)
                .collect(Collectors.toList())
                .toArray(bytesArray);

        return bytesArray;
    }

    public static String toString(Object arg) {
        // A null arg throws NullPointerException here; the array overload drops nulls before
        // calling this.
        if(ClassUtils.isPrimitiveOrWrapper(arg.getClass())) {
            return String.valueOf(arg);
        } else if(arg.getClass().isAssignableFrom(String.class)) {
            return (String)arg;
        } else {
            return JsonUtils.toJson(arg);
        }
    }

    public static String toString(Object[] args) {
        if(Objects.nonNull(args)) {
            // Example: {1, null, "x"} gives "1,x".
            return Arrays.asList(args).stream()
                    .filter(Objects::nonNull)
                    .map(ObjectUtils::toString)
                    .collect(Collectors.joining(","));
        } else {
            return "";
        }
    }
}
