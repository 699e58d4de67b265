/*
 * A checked exception that carries a message and the underlying cause.
 */
package com.valtator.manager;

public class AIException extends Exception {
    public AIException(String message, Throwable cause) {
        super(message, cause);
    }
}
