/*
 * Holds only a private constant for the HTTP success status.
 */
package com.bravazo.gfolio.http;

public class JSONHelpers {

    private static final int HTTP_STATUS_OK = 200;
}
