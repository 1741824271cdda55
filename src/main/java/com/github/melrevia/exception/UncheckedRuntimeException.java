/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, adding no state or behavior.
 */
package com.github.melrevia.exception;

public class UncheckedRuntimeException extends RuntimeException {
    public UncheckedRuntimeException() {}
    public UncheckedRuntimeException(String message) { super(message); }
    public UncheckedRuntimeException(String message, Throwable cause) { super(message, cause); }
    public UncheckedRuntimeException(Throwable cause) { super(cause); }
}
