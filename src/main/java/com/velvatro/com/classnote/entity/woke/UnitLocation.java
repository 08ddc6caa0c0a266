/*
 * Unit id plus latitude and longitude as boxed Doubles, which can be null, unlike the primitive
 * doubles in News.
 */
package com.velvatro.com.classnote.entity.woke;

public class UnitLocation {
    // 用户位置的单元
    public int unitId;
    // 用户位置的纬度
    public Double latitude;
    //用户位置的经度
    public Double longitude;
}
