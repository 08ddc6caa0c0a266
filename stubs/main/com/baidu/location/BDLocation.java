// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here. One result
// of LocationClient: its type code (the real SDK's codes) and, for a fix, where and the address.
// A failed result carries 4.9E-324 as latitude and longitude, as the real SDK's do.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    /**
     * The real class also reports radius, direction and city.
     */
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String addrStr;
    final long time;

    BDLocation(int locType, double latitude, double longitude, String addrStr, long time) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.time = time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
