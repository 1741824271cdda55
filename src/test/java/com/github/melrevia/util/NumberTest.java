/*
 * Covers PrimitiveUtils defaults for null and its truth checks, BigDecimalUtils and AmountUtils
 * results that drop digits toward zero, and Amount arithmetic that returns new objects and leaves
 * the original unchanged.
 */
package com.github.melrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.melrevia.type.Amount;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NumberTest {

    @Test
    void primitivesDefaultForNull() {
        assertEquals(7, PrimitiveUtils.getValue((Integer) null, 7));
        assertEquals(3L, PrimitiveUtils.getValue(3L, 9L));
        assertTrue(PrimitiveUtils.isTrue("TRUE"));
        assertFalse(PrimitiveUtils.isTrue((String) null));
        assertFalse(PrimitiveUtils.isTrue((Boolean) null));
        assertTrue(PrimitiveUtils.isPrimitive(1));
        assertFalse(PrimitiveUtils.isPrimitive("1"));
    }

    @Test
    void decimalsTruncateTowardZero() {
        // -1.239 at scale 2 gives -1.23 rather than -1.24, so the cut is toward zero.
        assertEquals(new BigDecimal("-1.23"), BigDecimalUtils.divide(-1.239, 1.0, 2));
        // BigDecimal equals compares scale too, so the sum must come back as 0.30, with scale 2.
        assertEquals(new BigDecimal("0.30"), BigDecimalUtils.add(0.1, 0.2, 2));
        // 2.999 becomes 2.99, not 3.00.
        assertEquals(new BigDecimal("2.99"), BigDecimalUtils.round(2.999, 2));
        assertEquals(BigDecimal.ZERO, BigDecimalUtils.orElse(null));
        // 1.239 yuan is 123.9 fen, and the fraction is dropped to give 123.
        assertEquals(123L, AmountUtils.transYuanToFen(1.239));
        assertEquals(123.45, AmountUtils.transFenToYuan(12345));
    }

    @Test
    void amountReturnsNewValues() {
        Amount one = new Amount("1");
        // 1 + 0.1 - 0.05 = 1.05, and doubling gives 2.10.
        Amount sum = one.add(new Amount(0.1)).subtract(new Amount("0.05")).multiply(new Amount("2"));
        assertEquals("2.10", sum.toString());
        // one still prints "1", so none of the chained calls changed it.
        assertEquals("1", one.toString());
        assertEquals("-1", one.negate().toString());
        assertEquals("0.33", one.divide(new Amount("3"), 2, BigDecimal.ROUND_DOWN).toString());
        // 1 divided by 3 has no exact decimal form, so dividing without a scale throws.
        assertThrows(ArithmeticException.class, () -> one.divide(new Amount("3")));
        assertTrue(sum.greaterThan(one));
        assertTrue(one.greaterThanOrEquals(new Amount("1.00")));
    }
}
