/*
 * Checks JsonUtils with Jackson. The mask serializer follows each field's StringMask settings, and
 * the captured System.err shows a skip message without the skipped value. Dates are written and
 * read as "yyyy-MM-dd HH:mm:ss", and private fields without getters are written and read.
 * parseObject accepts unquoted names and unknown properties, and returns empty on broken JSON.
 */
package com.github.melrevia.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.melrevia.json.annotation.StringMask;
import com.github.melrevia.json.serializer.JsonStringMaskSerializer;
import com.github.melrevia.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    static class Masked {
        /**
         * The default mask on 11 characters keeps four at each end and stars the middle three:
         * "1381***5678".
         */
        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask
        private String middle = "13812345678";

        /**
         * HEAD_TAIL with length 2 stars two characters at each end of seven and keeps the middle
         * three: "**CDE**".
         */
        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask(pattern = StringMask.MaskPattern.HEAD_TAIL, length = 2)
        private String headTail = "ABCDEFG";

        /**
         * Length 2 on the four characters "ABCD" is written unchanged; this is the skipped value
         * the log must mention without showing.
         */
        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask(length = 2)
        private String tooShort = "ABCD";

        @JsonSerialize(using = JsonStringMaskSerializer.class)
        private String plain = "ABCDEFGHIJ";
    }

    static class Dated {
        private LocalDateTime local = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        private Date date;
        private int count;
    }

    @Test
    void maskSerializerFollowsEachFieldsAnnotationAndLogsNoSkippedValue() {
        // The serializer's log output is expected on System.err, so that stream is swapped for a
        // buffer and restored in finally even if the assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            assertEquals("{\"middle\":\"1381***5678\",\"headTail\":\"**CDE**\",\"tooShort\":\"ABCD\",\"plain\":\"ABCD**GHIJ\"}",
                    JsonUtils.toJson(new Masked()));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("skip content"));
        // The skipped value "ABCD" must not show in the log, although the returned JSON contains
        // it.
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("ABCD"));
    }

    @Test
    void toJsonWritesDatesWithThePatternAndPrivateFields() throws Exception {
        Dated dated = new Dated();
        // Parsed in the default time zone; the expected string assumes toJson formats in that same
        // zone.
        dated.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-06-07 08:09:10");
        // count is written as 0, so default values are not dropped.
        assertEquals("{\"local\":\"2024-01-02 03:04:05\",\"date\":\"2024-06-07 08:09:10\",\"count\":0}",
                JsonUtils.toJson(dated));
    }

    @Test
    void parseObjectReadsLeniently() {
        // Unquoted names and the unknown field are accepted, and the date string is read with the
        // same pattern used for writing.
        Dated dated = JsonUtils.parseObject("{local: \"2020-05-06 07:08:09\", count: 3, unknown: 1}", Dated.class).get();
        assertEquals(LocalDateTime.of(2020, 5, 6, 7, 8, 9), dated.local);
        assertEquals(3, dated.count);
        List<Map<String, Integer>> list = JsonUtils.parseObject("[{\"a\":1}]", new TypeReference<List<Map<String, Integer>>>() {}).get();
        assertEquals(1, list.get(0).get("a"));
        assertEquals(2, JsonUtils.parseObject("{\"b\":[1,2]}").get().get("b").get(1).asInt());
        // Malformed input gives an empty Optional instead of throwing.
        assertTrue(JsonUtils.parseObject("{broken", Dated.class).isEmpty());
    }
}
