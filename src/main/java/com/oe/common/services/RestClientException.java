/*
 * Checked exception that carries only a message string.
 */
package com.oe.common.services;

public class RestClientException extends Exception {

    public RestClientException(String s) {
        super(s);
    }

}
