// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here. Receives
// LocationClient's results on the main thread.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
