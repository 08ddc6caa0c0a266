/*
 * Holds a face-photo record parsed with Gson, whose `SerializedName` fields map capitalized JSON
 * keys. Plain fields such as `file`, `msg` and `examId` carry extra data beside the record.
 */
package com.velvatro.com.classnote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class FaceEntity {


    /**
     * UserId : 19440
     * UserImage : 正面.jpg
     */

    @SerializedName("UserId")
    public int userId;

    @SerializedName("UserImage")
    public String userImage;

    @SerializedName("ID")
    public int id;

    /**
     * Holds the string from key `Status`, separate from the int field `status` below.
     */
    @SerializedName("Status")
    public String statu;

    @SerializedName("CreateTime")
    public String createTime;

    @SerializedName("UpdateTime")
    public String updateTime;
    public File file;
    public String msg;
    public Object data;
    public int standard;
    public int status;


    @SerializedName("UploadTime")
    public String uploadTime;
    @SerializedName("CheckTime")
    public String checkTime;
    public int examId;

}
