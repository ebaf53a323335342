/*
 * Stand-in for T store's ARM licence library. There is no T store on this device: the check ends
 * with nNetState 3 ("T store not installed"), reported to the listener on the main thread.
 */
package com.skt.arm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ArmManager {

    private static final int NO_TSTORE = 3;

    public int nNetState;

    private ArmListener mListener;

    public ArmManager(Context context) {
    }

    public void setArmListener(ArmListener listener) {
        mListener = listener;
    }

    public void ARM_Plugin_ExecuteARM(String aid) {
        nNetState = NO_TSTORE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onArmResult();
                }
            }
        });
    }
}
