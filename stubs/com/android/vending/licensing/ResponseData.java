/*
 * Stand-in for Google Play's licensing library (LVL): the data of a licence answer.
 */
package com.android.vending.licensing;

public class ResponseData {
    public long timestamp;
}
