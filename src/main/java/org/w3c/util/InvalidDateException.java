/*
 * A checked exception that carries only a message string.
 */
package org.w3c.util;

public class InvalidDateException extends Exception {

    public InvalidDateException(String msg) {
        super(msg);
    }

}
