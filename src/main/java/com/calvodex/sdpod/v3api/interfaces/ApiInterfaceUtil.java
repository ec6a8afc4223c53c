/*
 * Hands out one shared DefaultApiInterface, created when this class loads, as the implementation
 * for every caller.
 */
package com.calvodex.sdpod.v3api.interfaces;

public class ApiInterfaceUtil {

    private static final ApiInterface API_INTERFACE = new DefaultApiInterface();

    public static ApiInterface getApiInterfaceImpl() {
        return API_INTERFACE;
    }
}
