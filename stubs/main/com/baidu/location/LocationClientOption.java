// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here. The settings
// LocationClient follows: scanSpan (ms; 1000 or more repeats the fix at that interval, less gives
// one fix), openGps (whether the GPS provider is asked), isNeedAddress (an address from Android's
// Geocoder), enableSimulateGps (false drops GPS fixes from a mock provider) and the auto-notify
// mode (when set, a result is reported only when it changed, moved at least the given distance,
// checked at the given interval, in place of the scan span). The other settings are kept as given:
// the stand-in's map uses the coordinates Android reports, so coorType converts nothing.
package com.baidu.location;

public final class LocationClientOption {

    public static final int LOC_SENSITIVITY_HIGHT = 1;

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean isNeedAddress;
    boolean openGps;
    boolean locationNotify;
    boolean isNeedLocationDescribe;
    boolean isNeedLocationPoiList;
    boolean ignoreKillProcess = true;
    boolean autoNotify;
    int autoNotifyInterval;
    int autoNotifyDistance;
    int autoNotifySensitivity;
    boolean ignoreCacheException = true;
    boolean enableSimulateGps;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int locSensitivity) {
        autoNotify = true;
        autoNotifyInterval = minTimeInterval;
        autoNotifyDistance = minDistance;
        autoNotifySensitivity = locSensitivity;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        this.ignoreCacheException = ignoreCacheException;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    /**
     * Only Hight_Accuracy exists here; the real enum also has Battery_Saving and Device_Sensors.
     */
    public enum LocationMode {
        Hight_Accuracy
    }
}
