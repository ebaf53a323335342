/*
 * Stand-in for T store's ARM licence library: its log switch.
 */
package com.skt.arm;

public class ArmLog {
    public static boolean mBLogEnable = false;
}
