// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here. It reports
// what Android's LocationManager knows: the newest last known location of the GPS provider (when
// the option opens GPS) and the network provider, as TypeGpsLocation (61) or TypeNetWorkLocation
// (161), with the Geocoder's address when the option asks for one. Without a location it reports
// 505 when GPS is off or the app lacks the location permission (the code the app's listeners read
// as "GPS 未打开或未授权" and answer with the unit's location), and TypeCriteriaException (62,
// "无法获取有效定位依据") when GPS could be used but no location is known yet. The first result
// comes right after start(), later ones as LocationClientOption says, always on the main thread,
// until stop().
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LocationClient {

    private static final int TYPE_GPS_UNAVAILABLE = 505;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private BDLocation lastReported;
    private double geocodedLatitude = Double.NaN;
    private double geocodedLongitude = Double.NaN;
    private String geocodedAddress;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = locate();
            if (!option.autoNotify || changed(location)) {
                lastReported = location;
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            long interval = option.autoNotify ? Math.max(1000, option.autoNotifyInterval)
                    : option.scanSpan >= 1000 ? option.scanSpan : 0;
            if (started && interval > 0) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        lastReported = null;
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    /**
     * The real client asks its servers and the device's sensors for a fresh position. Here a
     * result is only ever a location the system already caches, so it stays the same until
     * something else on the device updates that cache.
     */
    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        boolean bestIsGps = false;
        boolean gpsUsable = false;
        boolean networkUsable = false;
        String[] providers = option.openGps
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        boolean fine = permitted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = permitted(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String provider : providers) {
            boolean gps = LocationManager.GPS_PROVIDER.equals(provider);
            if (gps ? !fine : !fine && !coarse) {
                continue;
            }
            Location location;
            try {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (gps) {
                gpsUsable = true;
            } else {
                networkUsable = true;
            }
            if (location == null) {
                continue;
            }
            if (gps && !option.enableSimulateGps && location.isFromMockProvider()) {
                continue;
            }
            if (best == null || location.getTime() > best.getTime()) {
                best = location;
                bestIsGps = gps;
            }
        }
        if (best == null) {
            boolean usable = option.openGps ? gpsUsable : networkUsable;
            return new BDLocation(usable ? BDLocation.TypeCriteriaException : TYPE_GPS_UNAVAILABLE,
                    Double.MIN_VALUE, Double.MIN_VALUE, null, 0);
        }
        String address = option.isNeedAddress ? address(best.getLatitude(), best.getLongitude()) : null;
        return new BDLocation(bestIsGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
                best.getLatitude(), best.getLongitude(), address, best.getTime());
    }

    private boolean permitted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * In auto-notify mode a result is passed on when it is the first, when its type changed, or
     * when it is a new fix at least the option's distance away from the last one reported.
     */
    private boolean changed(BDLocation location) {
        if (lastReported == null || lastReported.getLocType() != location.getLocType()) {
            return true;
        }
        if (location.getLocType() != BDLocation.TypeGpsLocation && location.getLocType() != BDLocation.TypeNetWorkLocation) {
            return false;
        }
        boolean moved = location.getLatitude() != lastReported.getLatitude()
                || location.getLongitude() != lastReported.getLongitude();
        if (!moved && location.time == lastReported.time) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(lastReported.getLatitude(), lastReported.getLongitude(),
                location.getLatitude(), location.getLongitude(), distance);
        return distance[0] >= option.autoNotifyDistance;
    }

    /**
     * The Geocoder's address lines joined, looked up again only when the position moved.
     */
    private String address(double latitude, double longitude) {
        if (latitude == geocodedLatitude && longitude == geocodedLongitude) {
            return geocodedAddress;
        }
        String text = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        builder.append(address.getAddressLine(i));
                    }
                    text = builder.toString();
                }
            } catch (IOException | IllegalArgumentException e) {
                text = null;
            }
        }
        geocodedLatitude = latitude;
        geocodedLongitude = longitude;
        geocodedAddress = text;
        return text;
    }
}
