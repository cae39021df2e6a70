/* Stand-in for iFlytek's UpdateInfo: the backend's latest version. */
package com.iflytek.autoupdate;

public class UpdateInfo {
    private final UpdateType mType;
    private final String mVersion;
    private final String mInfo;

    UpdateInfo(UpdateType type, String version, String info) {
        mType = type;
        mVersion = version;
        mInfo = info;
    }

    public UpdateType getUpdateType() {
        return mType;
    }

    public String getUpdateVersion() {
        return mVersion;
    }

    public String getUpdateInfo() {
        return mInfo;
    }
}
