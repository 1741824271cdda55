/*
 * Covers ObjectUtils. Merging takes a bean's or map's properties with another map, and the flag
 * decides whether the map's values replace existing ones. Strings become UTF-8 bytes, with blank
 * or null turned into empty arrays. toString picks plain text, JSON or a comma-joined form by
 * argument type.
 */
package com.github.melrevia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectUtilsTest {

    /**
     * Public, with getters, so its properties can be read through them; size starts as null.
     */
    public static class Bean {
        private String name = "bean";
        private Integer size;

        public String getName() {
            return name;
        }

        public Integer getSize() {
            return size;
        }
    }

    private static Map<String, Object> map() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "map");
        map.put("size", 2);
        return map;
    }

    @Test
    void mergeKeepsOrReplacesValues() {
        // With false, the bean's "bean" name is kept, while its null size is filled from the map's
        // 2.
        Map<String, Object> kept = ObjectUtils.mergeProperties(new Bean(), map(), false);
        assertEquals("bean", kept.get("name"));
        assertEquals(2, kept.get("size"));
        Map<String, Object> replaced = ObjectUtils.mergeProperties(new Bean(), map(), true);
        assertEquals("map", replaced.get("name"));

        Map<String, Object> first = new HashMap<>(Map.of("name", "first"));
        // The same first map is passed to both calls; only the flag decides whether "first" or
        // "map" wins.
        assertEquals("first", ObjectUtils.mergeMaps(first, map(), false).get("name"));
        assertEquals("map", ObjectUtils.mergeMaps(first, map(), true).get("name"));
    }

    @Test
    void toBytesTurnsBlankIntoEmpty() {
        // A blank string and a null both become empty arrays, so the result has one entry per
        // input.
        byte[][] bytes = ObjectUtils.toBytesArray(Arrays.asList("ab", " ", null));
        assertArrayEquals("ab".getBytes(StandardCharsets.UTF_8), bytes[0]);
        assertEquals(0, bytes[1].length);
        assertEquals(0, bytes[2].length);
        assertEquals(0, ObjectUtils.toBytesArray(null).length);
    }

    @Test
    void toStringPicksTheFormByType() {
        assertEquals("12", ObjectUtils.toString(Integer.valueOf(12)));
        assertEquals("text", ObjectUtils.toString("text"));
        // A bean is written as JSON, with the null size kept as null.
        assertEquals("{\"name\":\"bean\",\"size\":null}", ObjectUtils.toString(new Bean()));
        // The null element is skipped, so {1, null, "a"} joins to "1,a".
        assertEquals("1,a", ObjectUtils.toString(new Object[] {1, null, "a"}));
        // A null array gives an empty string.
        assertEquals("", ObjectUtils.toString((Object[]) null));
    }
}
