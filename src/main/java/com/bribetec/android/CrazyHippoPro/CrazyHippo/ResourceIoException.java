/*
 * IOException subtype whose two constructors pass straight to IOException.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.io.IOException;

public class ResourceIoException extends IOException {
    public ResourceIoException() {
        super();
    }

    public ResourceIoException(String message) {
        super(message);
    }
}
