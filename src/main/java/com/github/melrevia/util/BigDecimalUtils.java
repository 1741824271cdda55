/*
 * Decimal arithmetic helpers that convert doubles through their string form and truncate results
 * toward zero at the requested scale.
 */
package com.github.melrevia.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

public final class BigDecimalUtils {
    private BigDecimalUtils() {}

    public static BigDecimal valueOf(Double value) {
        // The decimal string keeps 0.1 as 0.1 rather than its binary expansion; null becomes
        // "null", which BigDecimal rejects.
        return new BigDecimal(String.valueOf(value));
    }

    public static BigDecimal divide(double dividend, double divisor, int scale) {
        // A zero divisor throws ArithmeticException.
        return valueOf(dividend).divide(valueOf(divisor), scale, BigDecimal.ROUND_DOWN);
    }

    public static BigDecimal add(double addend, double augend, int scale) {
        return valueOf(addend).add(valueOf(augend)).setScale(scale, BigDecimal.ROUND_DOWN);
    }

    public static BigDecimal subtract(double minuend, double subtrahend, int scale) {
        return valueOf(minuend).subtract(valueOf(subtrahend)).setScale(scale, BigDecimal.ROUND_DOWN);
    }

    public static BigDecimal multiply(double multiplier, double multiplicand, int scale) {
        return valueOf(multiplier).multiply(valueOf(multiplicand)).setScale(scale, BigDecimal.ROUND_DOWN);
    }

    public static BigDecimal round(double roundend, int scale) {
        // Dividing by one only truncates, so round(2.789, 2) returns 2.78 and round(-2.789, 2)
        // returns -2.78.
        return divide(roundend, 1.0d, scale);
    }

    public static BigInteger remainder(long dividend, long divisor) {
        // The result takes the dividend's sign, so -7 and 3 give -1.
        return BigInteger.valueOf(dividend).remainder(BigInteger.valueOf(divisor));
    }

    public static BigDecimal orElse(BigDecimal bd) {
        return Objects.nonNull(bd) ? bd : BigDecimal.ZERO;
    }

}
