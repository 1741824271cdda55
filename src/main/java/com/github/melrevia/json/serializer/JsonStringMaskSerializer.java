/*
 * Jackson serializer that writes strings with some characters replaced by '*'. createContextual
 * reads the property's StringMask and returns a new serializer holding its pattern and length, or
 * MIDDLE with length 4 when the annotation is absent; serialize then runs each value through
 * doMask, which skips short values and otherwise hides the two ends or the middle.
 */
package com.github.melrevia.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.github.melrevia.json.annotation.StringMask;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonStringMaskSerializer extends JsonSerializer<String> implements ContextualSerializer {

    private static final Logger logger = LoggerFactory.getLogger(JsonStringMaskSerializer.class);

    /**
     * 脱敏规则
     */
    private StringMask.MaskPattern maskPattern;

    /**
     * 脱敏长度
     * <p>
     * maskPattern = {@link StringMask.MaskPattern#HEAD_TAIL} -> 头尾脱敏
     * maskLength = int -> 头部脱敏长度 尾部脱敏长度
     * <p>
     * maskPattern = {@link StringMask.MaskPattern#MIDDLE} -> 中间脱敏
     * maskLength = int -> 头部保留长度 尾部保留长度
     */
    private int maskLength;

    public JsonStringMaskSerializer(StringMask.MaskPattern maskPattern, int maskLength) {
        this.maskPattern = maskPattern;
        this.maskLength = maskLength;
    }

    public JsonStringMaskSerializer() {
        this.maskPattern = StringMask.MaskPattern.MIDDLE;
        this.maskLength = StringMask.DEFAULT_MASK_LENGTH;
    }

    @Override
    public void serialize(String value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Output length in chars equals the input length, since each char is either kept or
        // replaced by one star.
        gen.writeString(doMask(value));
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) {
        StringMask annotation = property.getAnnotation(StringMask.class);
        if (Objects.nonNull(annotation)) {
            return new JsonStringMaskSerializer(annotation.pattern(), annotation.length());
        }
        return new JsonStringMaskSerializer();
    }

    private String doMask(final String content) {
        int valueLength = StringUtils.length(content);
        // Values no longer than twice the length are written unchanged, e.g. with length 4
        // anything up to 8 characters; null has length 0 and is returned as is.
        if (valueLength <= (maskLength << 1)) {
            logger.warn("The mask length [{}] too long then skip content", maskLength);
            return content;
        }

        final char[] chars = content.toCharArray();
        // Any pattern other than HEAD_TAIL is masked as MIDDLE.
        return maskPattern == StringMask.MaskPattern.HEAD_TAIL ? maskHeadAndTail(chars) : maskMiddle(chars);
    }

    /**
     * 头尾泛匹配脱敏
     */
    private String maskHeadAndTail(final char[] chars) {
        StringBuilder stringBuilder = new StringBuilder();
        // Stars the first and last maskLength characters: length 2 on "abcdefg" gives "**cde**".
        int endIndex = chars.length - maskLength;
        for (int index = 0; index < chars.length; index++) {
            if (index < maskLength || index >= endIndex) {
                stringBuilder.append("*");
                continue;
            }
            stringBuilder.append(chars[index]);
        }
        return stringBuilder.toString();
    }

    /**
     * 中间泛匹配脱敏
     */
    private String maskMiddle(char[] chars) {
        StringBuilder stringBuilder = new StringBuilder();
        // Keeps the first and last maskLength characters and stars the rest: length 4 on
        // "abcdefghijk" keeps indices 0-3 and 7-10, giving "abcd***hijk".
        int endIndex = chars.length - maskLength;
        for (int index = 0; index < chars.length; index++) {
            if (index < maskLength || index >= endIndex) {
                stringBuilder.append(chars[index]);
                continue;
            }
            stringBuilder.append("*");
        }
        return stringBuilder.toString();
    }
}
