/*
 * Holds a user's profile as public mutable fields with no logic. nickName, username, faceIcon,
 * birthday, province and city start as empty strings and the ids start at 0, while the other
 * strings and the bitmap start null.
 */
package com.vellano.account.login.model;

import android.graphics.Bitmap;

public class CurrentUserInfo {
    public String nickName = "";
    public String username = "";
    public long uid = 0;
    public long uid_91 = 0;
    public String faceIcon = "";
    public String smallFaceIcon;//小头像
    public String middleFaceIcon; //中头像
    public String originalFaceIcon;//全尺寸头像

    /**
     * 签名
     */
    public String signature;
    /**
     * 邮箱
     */
    public String mail;
    /**
     * 性别
     */
    public int sex;
    public String birthday = "";
    public String province = "";
    public String city = "";
    public String phoneCountryCode;
    public String phoneNumber;
    public Bitmap faceIconBitmap = null;

    public String qqAcountInfo = null;
    public String wbAcountInfo = null;

    public boolean isVisitor = false;
}
