/*
 * Converts between fen and yuan at 100 fen per yuan via BigDecimalUtils, truncating toward zero.
 */
package com.github.melrevia.util;

public final class AmountUtils {
    private AmountUtils() {}

    private static final int DEFAULT_SCALE = 2;

    private static final int YUAN_TO_FEN_UNIT = 100;

    public static double transFenToYuan(long fen) {
        return BigDecimalUtils.divide(fen, YUAN_TO_FEN_UNIT, DEFAULT_SCALE).doubleValue();
    }

    public static long transYuanToFen(double yuan) {
        // For example, 1.239 yuan becomes 123 fen, not 124.
        return BigDecimalUtils.multiply(yuan, YUAN_TO_FEN_UNIT, 0).longValue();
    }

}
