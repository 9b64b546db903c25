/*
 * Parcelable result of the UmpService login call, carrying a token, a bind token and user info so
 * it can be passed between Android components. The parcel constructor reads the three fields back
 * in the order writeToParcel writes them, and CREATOR is what Android uses to rebuild instances
 * from a Parcel.
 */
package com.ralrolix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WechatLogin implements Parcelable {

    public static final int CODE_NOT_BIND = 5011;

    public static final Creator<WechatLogin> CREATOR = new Creator<WechatLogin>() {
        @Override
        public WechatLogin createFromParcel(Parcel source) {
            return new WechatLogin(source);
        }

        @Override
        public WechatLogin[] newArray(int size) {
            return new WechatLogin[size];
        }
    };

    private String token;
    private String bindToken;
    private UserInfoData userInfo;

    /**
     * Read order must stay token, bindToken, userInfo to match writeToParcel; reordering either
     * side shifts every value. UserInfoData's class loader lets the nested parcelable be found.
     */
    public WechatLogin(Parcel source) {
        token = source.readString();
        bindToken = source.readString();
        userInfo = source.readParcelable(UserInfoData.class.getClassLoader());
    }

    public String getBindToken() {
        return bindToken;
    }

    public String getToken() {
        return token;
    }

    public UserInfoData getUserInfo() {
        return userInfo;
    }

    public void setBindToken(String bindToken) {
        this.bindToken = bindToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserInfo(UserInfoData userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(bindToken);
        dest.writeParcelable(userInfo, flags);
    }
}
