package orange.poc.client.android.domain;

import android.os.Parcel;
import android.os.Parcelable;

final class ContactModelCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel p) {
        return new ContactModel(p);
    }

    @Override
    public Object[] newArray(int size) {
        return new ContactModel[size];
    }
}
