/* Stand-in for iFlytek's update type: whether a newer version exists. */
package com.iflytek.autoupdate;

public enum UpdateType {
    NoNeed, Compatible
}
