package orange.poc.client.android.domain;

import android.os.Parcel;
import android.os.Parcelable;

final class GroupModelCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel p) {
        return new GroupModel(p);
    }

    @Override
    public Object[] newArray(int size) {
        return new GroupModel[size];
    }
}
