/*
 * Stand-in for T store's ARM licence library: the listener of an ARM check.
 */
package com.skt.arm;

public interface ArmListener {
    void onArmResult();
}
