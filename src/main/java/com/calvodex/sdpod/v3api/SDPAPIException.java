/*
 * A checked exception that carries a numeric API error code and repeats it in its message.
 */
package com.calvodex.sdpod.v3api;

public class SDPAPIException extends Exception {

    private final int errorCode;

    public SDPAPIException(int errorCode) {
        super("API error code: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
