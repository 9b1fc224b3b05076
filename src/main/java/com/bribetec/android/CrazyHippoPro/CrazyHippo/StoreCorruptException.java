/*
 * Checked exception extending StoreException, with a no-argument and a String constructor.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public class StoreCorruptException extends StoreException {
    public StoreCorruptException() {
        super();
    }

    public StoreCorruptException(String message) {
    }
}
