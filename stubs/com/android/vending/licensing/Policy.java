/*
 * Stand-in for Google Play's licensing library (LVL): the policy a licence check is made with.
 */
package com.android.vending.licensing;

public interface Policy {
}
