package orange.poc.client.android.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupModel implements Parcelable {
    /**
     * 代表群组的名称
     */
    public String name;
    /**
     * 代表群组的代码
     */
    public String code;
    /**
     * 代表群组的目前状态
     */
    public int status = 0;
    public StringBuffer log;
    public List members = new ArrayList();
    public String title;
    public static final Parcelable.Creator CREATOR = new GroupModelCreator();

    GroupModel(Parcel dest) {
        this.name = dest.readString();
        this.code = dest.readString();
        this.status = dest.readInt();
        this.log = new StringBuffer(dest.readString());
        dest.readList(this.members, ContactModel.class.getClassLoader());
        this.title = dest.readString();
    }
    
    public GroupModel(String name, String code) {
        this.name = name;
        this.code = code;
        this.log = new StringBuffer();
    }

    public final String getTitle() {
        return this.title;
    }

    public final synchronized void setStatus(int status) {
        this.status = status;
    }

    public final synchronized void setTitle(String title) {
        this.title = title;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        boolean e;
        if (this == o) {
            e = true;
        } else if (!(o instanceof GroupModel)) {
            e = false;
        } else {
            GroupModel c = (GroupModel) o;
            e = TextUtils.equals(name, c.name) && TextUtils.equals(code, c.code);
        }
        return e;
    }

    public int hashCode() {
        return 31 * (name != null ? name.hashCode() : 0) + (code != null ? code.hashCode() : 0);
    }

    public String toString() {
        return name;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeInt(this.status);
        dest.writeString(this.log.toString());
        dest.writeList(this.members);
        dest.writeString(this.title);
    }
}
