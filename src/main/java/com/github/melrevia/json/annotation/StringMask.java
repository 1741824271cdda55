/*
 * Marks a field or getter whose string value is masked when written as JSON; kept at runtime so a
 * serializer can read pattern and length from the property.
 */
package com.github.melrevia.json.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON String 字段脱敏
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface StringMask {

    // Also the length used when the property carries no StringMask.
    int DEFAULT_MASK_LENGTH = 4;

    /**
     * @return 脱敏规则
     */
    MaskPattern pattern() default MaskPattern.MIDDLE;

    /**
     * @return 脱敏长度 默认4
     */
    int length() default DEFAULT_MASK_LENGTH;

    enum MaskPattern {
        /**
         * 掩码规则为头尾泛匹配，头部和尾部各掩码maskLength长度
         */
        HEAD_TAIL,

        /**
         * 掩码规则为中间泛匹配（例如：手机号码、银行卡号掩码规则）
         */
        MIDDLE,

    }
}
