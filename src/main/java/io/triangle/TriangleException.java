/*
 * Checked exception for Triangle errors, carrying a detail message but no cause.
 */
package io.triangle;

/**
 * Errors relating to Triangle are encapsulated in this class.
 * 
 * All exceptions thrown are that of Error or RuntimeException unless this checked exception is thrown.
 */
public class TriangleException extends Exception {
    public TriangleException(String detailMessage) {
        super(detailMessage);
    }
}
