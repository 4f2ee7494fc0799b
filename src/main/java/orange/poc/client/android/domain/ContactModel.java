package orange.poc.client.android.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 代表单个联系方的模型
 */
public class ContactModel implements Parcelable {
    /**
     * POC通信录
     */
    public static final int TYPE_LIST = 0;
    /**
     * 普通通信录
     */
    public static final int TYPE_ADDRESS_BOOK = 1;
    /**
     * 未登录用户
     */
    public static final int TYPE_NON_LOGIN = 2;
    public static final int DISPLAY_TYPE_NAME_ONLY = 0;
    public static final int DISPLAY_TYPE_NAME_AND_NUMBER = 1;
    public int type;
    public String name;
    public String number;
    
    public boolean blocked;
    private int displayMode;
    
    public static final Parcelable.Creator CREATOR = new ContactModelCreator();
    
    ContactModel(Parcel dest) {
        this.name = dest.readString();
        this.number = dest.readString();
        this.type = dest.readInt();
        this.blocked = dest.readInt() != 0;
    }

    public ContactModel(String name, String number) {
        this.name = name;
        this.number = number;
    }
    
    private ContactModel(String name, String number, int type) {
        this(name, number);
        this.type = type;
    }
    
    public ContactModel(String name, String number, int type, boolean blocked) {
        this(name, number, type);
        this.blocked = blocked;
    }

    /**
     * 拆解右@前的uri形式
     */
    public final String getUserPart() {
        int end;
        String userPart;
        if (this.number != null && (end = this.number.indexOf('@')) != -1) {
            userPart = this.number.substring(0, end);
        } else {
            userPart = this.number;
        }
        return userPart;
    }
    
    public final int getDisplayType() {
        int t = 0;
        switch (type) {
        case TYPE_LIST:
        case TYPE_ADDRESS_BOOK:
            t = blocked ? 3 : 1;
            break;
        case TYPE_NON_LOGIN:
            t = blocked ? 4 : 2;
            break;
        default:
            break;
        }
        return t;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        boolean e;
        if (this == o) {
            e = true;
        } else if (!(o instanceof ContactModel)) {
            e = false;
        } else {
            ContactModel c = (ContactModel) o;
            e = TextUtils.equals(name, c.name) && TextUtils.equals(number, c.number);
        }
        return e;
    }

    public int hashCode() {
        return 31 * (name != null ? name.hashCode() : 0) + (number != null ? number.hashCode() : 0);
    }

    public String toString() {
        String text = name;
        switch (this.displayMode) {
        case DISPLAY_TYPE_NAME_AND_NUMBER:
            text = new StringBuilder(String.valueOf(name)).append(" (").append(number).append(')').toString();
            break;
        default:
            break;
        }
        return text;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.number);
        dest.writeInt(this.type);
        dest.writeInt(this.blocked ? 1 : 0);
    }
}
