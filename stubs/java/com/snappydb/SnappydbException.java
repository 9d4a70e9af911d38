// Stands in for SnappyDB's SnappydbException: a failed read or write of the store, or a missing key.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
