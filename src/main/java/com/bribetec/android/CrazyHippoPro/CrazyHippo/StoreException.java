/*
 * Checked base exception that the other Store exception types extend.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public class StoreException extends Exception {
    public StoreException() {
        super();
    }

    public StoreException(String message) {
    }
}
