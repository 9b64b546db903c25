/*
 * Holds a user's profile and passes it between Android components as a Parcelable. writeToParcel
 * flattens the fields, and the Parcel constructor, called through CREATOR, reads them back in the
 * same order.
 */
package com.ralrolix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoData implements Parcelable {

    public static final Creator<UserInfoData> CREATOR = new Creator<UserInfoData>() {
        @Override
        public UserInfoData createFromParcel(Parcel source) {
            return new UserInfoData(source);
        }

        @Override
        public UserInfoData[] newArray(int size) {
            return new UserInfoData[size];
        }
    };

    private String uid;
    private String name;
    private String phoneNumber;
    private String wechatName;
    private boolean user_Verified;

    /**
     * Reads must match writeToParcel's order exactly: four strings, then one byte. Any mismatch
     * shifts every later field, so a new field has to be added at the same position in both
     * methods.
     */
    public UserInfoData(Parcel source) {
        uid = source.readString();
        name = source.readString();
        phoneNumber = source.readString();
        wechatName = source.readString();
        // Any nonzero byte reads as verified.
        user_Verified = source.readByte() != 0;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWechatName() {
        return wechatName;
    }

    public boolean isUser_Verified() {
        return user_Verified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(phoneNumber);
        dest.writeString(wechatName);
        // The boolean travels as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (user_Verified ? 1 : 0));
    }
}
