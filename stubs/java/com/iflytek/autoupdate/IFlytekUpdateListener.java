/* Stand-in for iFlytek's update listener: errorcode 0 with info, or non-zero with null. */
package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {
    void onResult(int errorcode, UpdateInfo result);
}
