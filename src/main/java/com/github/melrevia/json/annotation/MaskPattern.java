/*
 * Declares two constants, HEAD_TAIL and MIDDLE, with no fields or behavior.
 */
package com.github.melrevia.json.annotation;

public enum MaskPattern {
    HEAD_TAIL, MIDDLE
}
