/*
 * Wraps a BigDecimal as an amount whose arithmetic methods each return a new Amount and leave the
 * receiver unchanged; comparisons and conversions read the wrapped value directly.
 */
package com.github.melrevia.type;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class Amount {
    public static Amount ZERO = new Amount(BigDecimal.ZERO);

    private BigDecimal value;

    public Amount(Double value) {
        // The Double goes through its decimal text, so 0.1 stays exactly 0.1 rather than its
        // longer binary expansion; a null Double becomes the text "null" and fails in the
        // BigDecimal parse.
        this(String.valueOf(value));
    }

    public Amount(String value) {
        // Null or blank text fails here with IllegalArgumentException, and other non-numeric text
        // fails in the BigDecimal constructor.
        Preconditions.checkArgument(StringUtils.isNotBlank(value));
        this.value = new BigDecimal(value);
    }

    private Amount(BigDecimal value) {
        this.value = value;
    }

    public Amount negate() {
        return new Amount(this.value.negate());
    }

    public Amount add(Amount augend) {
        return new Amount(this.value.add(augend.toBigDecimal()));
    }

    public Amount subtract(Amount subtrahend) {
        return new Amount(this.value.subtract(subtrahend.toBigDecimal()));
    }

    public Amount divide(Amount divisor, int scale, int roundingMode) {
        return new Amount(this.value.divide(divisor.toBigDecimal(), scale, roundingMode));
    }

    public Amount divide(Amount divisor) {
        // With no scale, a non-terminating quotient such as 1 divided by 3 throws
        // ArithmeticException, so the scaled overload is needed then.
        return new Amount(this.value.divide(divisor.toBigDecimal()));
    }

    public Amount multiply(Amount multiplicand) {
        return new Amount(this.value.multiply(multiplicand.toBigDecimal()));
    }

    public Boolean greaterThan(Amount amount) {
        // compareTo ignores scale, so 2.0 and 2.00 compare as equal.
        return this.value.compareTo(amount.toBigDecimal()) > 0;
    }

    public Boolean greaterThanOrEquals(Amount amount) {
        return this.value.compareTo(amount.toBigDecimal()) >= 0;
    }

    public BigDecimal toBigDecimal(){
        return this.value;
    }

    public Double doubleValue(){
        return this.value.doubleValue();
    }

    @Override
    public String toString(){
        // Plain text avoids exponent notation, so a value held as 1E+3 prints as 1000.
        return this.value.toPlainString();
    }
}
