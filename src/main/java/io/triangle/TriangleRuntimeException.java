/*
 * Unchecked Triangle error that can wrap an underlying cause, as DeviceCipher does for crypto
 * failures.
 */
package io.triangle;

public class TriangleRuntimeException extends RuntimeException {
    public TriangleRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public TriangleRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
