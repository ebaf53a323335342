/*
 * Stand-in for Google Play's licensing library (LVL): the policy that allows only a fresh
 * "licensed" answer. The stand-in checker never gives one.
 */
package com.android.vending.licensing;

public class StrictPolicy implements Policy {
}
