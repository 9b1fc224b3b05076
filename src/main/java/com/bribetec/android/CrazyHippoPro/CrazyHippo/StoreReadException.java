/*
 * StoreException subtype that SaveStore.getSlotCount throws when reading the index fails.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public class StoreReadException extends StoreException {
    public StoreReadException() {
        super();
    }

    public StoreReadException(String message) {
    }
}
