/*
 * Holds the settings for a progress dialog (message text, whether it can be cancelled, whether a
 * return button shows, and a Context) and lets them cross a Parcel. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them: context, content, then the two
 * booleans as bytes.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class XDProgressDialogInfo implements Parcelable {
    /**
     * Android uses this to rebuild instances from a Parcel through the protected Parcel
     * constructor, and to allocate typed arrays.
     */
    public static final Creator<XDProgressDialogInfo> CREATOR = new Creator<XDProgressDialogInfo>() {
        @Override
        public XDProgressDialogInfo createFromParcel(Parcel in) {
            return new XDProgressDialogInfo(in);
        }

        @Override
        public XDProgressDialogInfo[] newArray(int size) {
            return new XDProgressDialogInfo[size];
        }
    };
    private Context context;
    private String content;
    private boolean cancelable;
    private boolean isReturnButtonShow;


    public XDProgressDialogInfo() {
    }

    protected XDProgressDialogInfo(Parcel in) {
        // writeToParcel writes the Context only when it also implements Parcelable and writes null
        // otherwise, so a plain Context comes back here as null and must be set again.
        this.context = in.readParcelable(Context.class.getClassLoader());
        this.content = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        this.cancelable = in.readByte() != 0;
        this.isReturnButtonShow = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(context instanceof Parcelable ? (Parcelable) context : null, flags);
        dest.writeString(content);
        dest.writeByte(cancelable ? (byte) 1 : (byte) 0);
        dest.writeByte(isReturnButtonShow ? (byte) 1 : (byte) 0);
    }

    public String getContent() {
        return content;
    }

    public Context getContext() {
        return context;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isReturnButtonShow() {
        return isReturnButtonShow;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setReturnButtonShow(boolean isReturnButtonShow) {
        this.isReturnButtonShow = isReturnButtonShow;
    }
}
