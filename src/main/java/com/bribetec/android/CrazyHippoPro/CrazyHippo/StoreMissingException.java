/*
 * StoreException subtype; SaveStore throws it when the index or a slot file can't be read or
 * created.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public class StoreMissingException extends StoreException {
    public StoreMissingException() {
        super();
    }

    public StoreMissingException(String message) {
    }
}
